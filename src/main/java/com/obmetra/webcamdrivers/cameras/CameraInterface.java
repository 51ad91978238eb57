package com.obmetra.webcamdrivers.cameras;

/**
 * SKELETON: completed in Step 3 (this placeholder only lets CameraRow compile before the merge).
 */
public interface CameraInterface {
	public HostInfoPersisted getPersistedInfo();
}
