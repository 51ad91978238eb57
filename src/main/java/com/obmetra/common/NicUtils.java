/*
 * Collects the interfaces that are up and not loopback, and picks one address from an interface.
 */
package com.obmetra.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Network interfaces of this device, for showing its addresses.
 */
public class NicUtils {
	/**
	 * If enumeration fails, the list holds the interfaces found so far and may be empty, but it is
	 * never null.
	 */
	public static ArrayList<NetworkInterface> getNonLocalNicList() {
		ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nic.isUp() && !nic.isLoopback()) {
					list.add(nic);
				}
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Gives the first address in enumeration order, only an Inet4Address when bIpv4Only is set, or
	 * null when none matches.
	 */
	public static InetAddress getFirstInetAddress(NetworkInterface nic, boolean bIpv4Only) {
		for (InetAddress inet : Collections.list(nic.getInetAddresses())) {
			if (!bIpv4Only || inet instanceof Inet4Address) {
				return inet;
			}
		}
		return null;
	}
}
