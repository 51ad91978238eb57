package com.obmetra.webcamdrivers.cameras.impl;

/**
 * The public token that TrafficLand image URLs carry.
 */
public class TrafficLandUtils {
	/**
	 * One token serves every TrafficLand camera, so camId does not change it; the token and its
	 * ten-minute refresh are kept by CameraTrafficCamsUsTn.
	 */
	public static String getPubToken(Integer camId) {
		return CameraTrafficCamsUsTn.getPubToken();
	}
}
