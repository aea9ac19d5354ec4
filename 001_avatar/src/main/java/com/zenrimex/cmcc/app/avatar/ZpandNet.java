/*
 * Static helpers that report network facts to their callers: a local address of one IP family, the
 * active network type, and the DNS servers of networks sharing the active type. The connectivity
 * lookups use ZpandTimer.sContext, so ZpandTimer.init must have run first. getDnsCnt and
 * getDnsIpAddr build the same list the same way, so an index below the count selects an entry as
 * long as the networks do not change between the calls.
 */
package com.zenrimex.cmcc.app.avatar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

public class ZpandNet {

	/**
	 * Returns the first non-loopback address of the requested family in interface enumeration
	 * order, or "" when none exists or the interfaces cannot be listed; link-local addresses are
	 * not skipped.
	 */
	public static String getLocalIP(boolean bIPv4)
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress())
					{
						if (bIPv4)
						{
							if (inetAddress instanceof Inet4Address)
							{
								return inetAddress.getHostAddress();
							}
						}
						else
						{
							if (inetAddress instanceof Inet6Address)
							{
								return inetAddress.getHostAddress();
							}
						}
					}
				}
			}
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns netType unchanged when no network is connected; otherwise the platform type shifted
	 * left by 8, so TYPE_WIFI (1) gives 256.
	 */
	private static int getActiveNetType(int netType)
	{
		ConnectivityManager conManager = (ConnectivityManager) ZpandTimer.sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = conManager.getActiveNetworkInfo();

		if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected())
		{
			netType = activeNetworkInfo.getType() << 8;
		}
		return netType;
	}

	/**
	 * Returns null when the API level is below 21, the service or an available active network is
	 * missing, no DNS server is found, or index is at or past the list size.
	 */
	private static String getDnsIpAddr(int index)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return null;
		}

		LinkedList<String> dnsServers = new LinkedList<String>();
		ConnectivityManager cm = (ConnectivityManager) ZpandTimer.sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return null;
		}

		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable())
		{
			return null;
		}

		// Every network whose type matches the active one contributes its servers in order, so two
		// Wi-Fi networks' lists are joined and duplicates are kept.
		for (Network net : cm.getAllNetworks())
		{
			NetworkInfo netInfo = cm.getNetworkInfo(net);
			if (netInfo == null || netInfo.getType() != activeNetInfo.getType())
				continue;

			LinkProperties prop = cm.getLinkProperties(net);
			if (prop == null || prop.getDnsServers() == null)
				continue;
			for (InetAddress dns : prop.getDnsServers())
			{
				if (dns.getHostAddress() == null)
				{
					continue;
				}
				dnsServers.add(dns.getHostAddress());
			}
		}

		if (dnsServers.isEmpty())
		{
			return null;
		}

		if (index >= dnsServers.size())
		{
			return null;
		}
		return dnsServers.get(index);
	}

	/**
	 * Returns -1 below API 21, so "unsupported" differs from 0, which means no active network or
	 * no servers found.
	 */
	private static int getDnsCnt()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return -1;
		}

		LinkedList<String> dnsServers = new LinkedList<String>();
		ConnectivityManager cm = (ConnectivityManager) ZpandTimer.sContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return 0;
		}

		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable())
		{
			return 0;
		}

		for (Network net : cm.getAllNetworks())
		{
			NetworkInfo netInfo = cm.getNetworkInfo(net);
			if (netInfo == null || netInfo.getType() != activeNetInfo.getType())
				continue;

			LinkProperties prop = cm.getLinkProperties(net);
			if (prop == null || prop.getDnsServers() == null)
				continue;
			for (InetAddress dns : prop.getDnsServers())
			{
				if (dns.getHostAddress() == null)
				{
					continue;
				}
				dnsServers.add(dns.getHostAddress());
			}
		}

		if (dnsServers.isEmpty())
		{
			return 0;
		}

		return dnsServers.size();
	}

}
