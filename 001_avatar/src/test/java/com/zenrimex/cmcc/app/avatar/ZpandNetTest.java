/*
 * Checks ZpandNet's local address, active network type and DNS queries against Robolectric's
 * shadow ConnectivityManager. Each test sets the shadow's active network and, for DNS, networks
 * with their own link properties. The private static methods are reached through ReflectionHelpers
 * and compared as the code returns them.
 */
package com.zenrimex.cmcc.app.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ZpandNetTest {

    private ShadowConnectivityManager mConnectivity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ZpandTimer.init(context, "net");
        // The same application context's connectivity service, so what the shadow is told here is
        // what ZpandNet sees.
        mConnectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo connected(int type) {
        // Connected and available, with subtype 0; only the type differs between callers.
        return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, State.CONNECTED);
    }

    /**
     * The DNS servers are added in the order given, and that order sets the index getDnsIpAddr
     * uses.
     */
    private void addNetwork(int netId, NetworkInfo info, String... dnsServers) throws Exception {
        Network network = ShadowNetwork.newInstance(netId);
        LinkProperties properties = new LinkProperties();
        for (String dns : dnsServers) {
            properties.addDnsServer(InetAddress.getByName(dns));
        }
        mConnectivity.addNetwork(network, info);
        mConnectivity.setLinkProperties(network, properties);
    }

    @Test
    public void localIpAndActiveNetType() throws Exception {
        String ipv4 = ZpandNet.getLocalIP(true);
        String ipv6 = ZpandNet.getLocalIP(false);
        // The host may have no address of a family, so empty is accepted; otherwise the text must
        // parse to that family.
        assertTrue(ipv4.isEmpty() || InetAddress.getByName(ipv4) instanceof Inet4Address);
        assertTrue(ipv6.isEmpty() || InetAddress.getByName(ipv6) instanceof Inet6Address);

        mConnectivity.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        // A connected Wi-Fi network is reported as 256.
        assertEquals(256, (int) ReflectionHelpers.callStaticMethod(ZpandNet.class, "getActiveNetType", ClassParameter.from(int.class, 7)));
        mConnectivity.setActiveNetworkInfo(null);
        // With no active network the argument is returned unchanged, here 7.
        assertEquals(7, (int) ReflectionHelpers.callStaticMethod(ZpandNet.class, "getActiveNetType", ClassParameter.from(int.class, 7)));
    }

    @Test
    public void dnsServersComeFromNetworksOfTheActiveType() throws Exception {
        NetworkInfo wifi = connected(ConnectivityManager.TYPE_WIFI);
        // Drops the shadow's default networks, so only the two added below are counted.
        mConnectivity.clearAllNetworks();
        addNetwork(100, wifi, "10.0.0.1", "10.0.0.2");
        addNetwork(101, connected(ConnectivityManager.TYPE_MOBILE), "10.0.0.9");
        mConnectivity.setActiveNetworkInfo(wifi);

        assertEquals(2, (int) ReflectionHelpers.callStaticMethod(ZpandNet.class, "getDnsCnt"));
        assertEquals("10.0.0.2", ReflectionHelpers.callStaticMethod(ZpandNet.class, "getDnsIpAddr", ClassParameter.from(int.class, 1)));
        // Indexes run from 0, so index 2 is past the two servers and gives null.
        assertNull(ReflectionHelpers.callStaticMethod(ZpandNet.class, "getDnsIpAddr", ClassParameter.from(int.class, 2)));
    }
}
