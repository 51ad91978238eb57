package com.obmetra.webcamdrivers;

/**
 * SKELETON: completed in Step 2.
 */
public class NetworkUtils {
	public static class TcpPortProbeInfo {
	}
}
