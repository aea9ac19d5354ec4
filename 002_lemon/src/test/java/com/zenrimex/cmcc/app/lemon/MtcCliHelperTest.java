/*
 * Checks that MtcCliHelper.initialize listens for connectivity broadcasts and passes the new
 * network type to MtcCli, read back from its static sLastNetType. Broadcasts are delivered on
 * Robolectric's main looper, so each one is followed by idle before the check.
 */
package com.zenrimex.cmcc.app.lemon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MtcCliHelperTest {

    @Test
    public void connectivityBroadcastsReachTheClientEngine() {
        Context context = RuntimeEnvironment.getApplication();
        MtcCliHelper.initialize(context, "test");
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

        // The broadcast carries no extras; the type is read from the active network set here, and
        // connected Wi-Fi arrives as 256.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(256), MtcCli.sLastNetType);

        // With no active network the value passed on is -2.
        connectivity.setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-2), MtcCli.sLastNetType);
    }
}
