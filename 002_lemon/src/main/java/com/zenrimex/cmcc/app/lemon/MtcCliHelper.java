/*
 * Listens for Android connectivity broadcasts and forwards an encoded network type to MtcCli
 * through Mtc_CliCallCbNetChanged. initialize must run first: it stores the context that
 * getActiveNetType later reads and registers the receiver. On each broadcast the receiver asks
 * ConnectivityManager for the active network, encodes it, and passes the value on. Log messages go
 * to MtcUtil and, with DEBUG set, also to logcat.
 */
package com.zenrimex.cmcc.app.lemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class MtcCliHelper implements MtcCliConstants, MtcCliDbConstants,  MtcCommonConstants {
    
    private static final String TAG = MtcCliHelper.class.getSimpleName();
    private static final boolean DEBUG = true;     
    
    private static Context sAppContext;
    private static String sAppName;
    
    private static long sReloginTrigger = 0;
    private static int sNetType;
    private static BroadcastReceiver sReloginReceiver;
    private static String sReloginAction;
    private static boolean sIsLogouted = false;

    public static void initialize(Context context, String appName) {
        sAppContext = context;
        // The receiver is a static field set when the class loads, so it is non-null when
        // registered here.
        sAppContext.registerReceiver(sConnectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    private static BroadcastReceiver sConnectivityChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("ConnectivityChangeReceiver onReceive");
            int netType = getActiveNetType();
            // Called on every connectivity broadcast, including disconnects, when the value passed
            // is -2.
            MtcCli.Mtc_CliCallCbNetChanged(netType);
        }
    };
    
    /** Returns the active network type shifted left by 8 bits, or -2 when not connected. */
    private static int getActiveNetType() {
        // Stays -2 when there is no active network or it is not connected.
        int netType = -2;
        ConnectivityManager connectivityManager = 
                (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        log("getActiveNetType, NetworkInfo: " + networkInfo);
        if (networkInfo != null && networkInfo.isConnected()) {
            // A type of 1 becomes 256; type 0 becomes 0, which stays distinct from -2.
            netType = networkInfo.getType() << 8;
        }
        log("getActiveNetType, netType: " + netType);
        return netType;
    }
    
    private static void log(String msg) {
        MtcUtil.Mtc_AnyLogInfoStr(TAG, msg);
        // DEBUG is a compile-time true, so the login log and logcat always receive the message
        // too.
        if (DEBUG) {
            MtcUtil.Mtc_AnyLogLoginInfoStr(TAG, msg);
            Log.d(TAG, msg);
        }
    }
    
}
