package com.obmetra.webcamdrivers.cameras;

/**
 * Direction of a pan/tilt key, handed to CameraInterface.panKeyDown and panKeyUp.
 */
public enum PanDirection {
	Left, Right, Up, Down
}
