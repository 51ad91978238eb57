package com.obmetra.webcamdrivers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;

/**
 * Network state for the viewer and the drivers.
 */
public class NetworkUtils {
	/** Set by the settings screen: treat the network as always up. */
	public static boolean g_bDisableNetworkCheck;
	static volatile boolean g_bHasSpeed = true;

	/** Context of a connection test (Stub.canConnect / canConnectPort). */
	public static class TcpPortProbeInfo {
	}

	/**
	 * True when a network connection is up. With bCheckSpeed the check also records whether the
	 * link is fast (Wi-Fi, Ethernet, 3.5G or better), which wasHasSpeed then reports.
	 */
	public static boolean hasNetwork(Context context, boolean bCheckSpeed) {
		if (g_bDisableNetworkCheck) {
			return true;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		boolean bConnected = info != null && info.isConnected();
		if (bCheckSpeed && bConnected) {
			g_bHasSpeed = info.getType() != ConnectivityManager.TYPE_MOBILE || isFastMobile(info.getSubtype());
		}
		return bConnected;
	}

	static boolean isFastMobile(int iSubtype) {
		switch (iSubtype) {
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return true;
		default:
			return false;
		}
	}

	/** Whether the last speed check found a fast link (true before any check). */
	public static boolean wasHasSpeed() {
		return g_bHasSpeed;
	}

	/** The IP address of a host name; the text itself when it is an address or cannot be resolved. */
	public static String resolveIpAddressIfNeeded(String strHost) {
		if (strHost == null || strHost.matches("[0-9.]+|.*:.*")) {
			return strHost;
		}
		try {
			return InetAddress.getByName(strHost).getHostAddress();
		} catch (Exception e) {
			return strHost;
		}
	}
}
