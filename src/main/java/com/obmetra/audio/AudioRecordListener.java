package com.obmetra.audio;

/**
 * SKELETON: completed in Step 4.
 */
public interface AudioRecordListener {
	public void recordFailed();

	public void recordStopped();
}
