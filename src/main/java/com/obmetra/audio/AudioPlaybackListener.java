package com.obmetra.audio;

/**
 * SKELETON: completed in Step 4.
 */
public interface AudioPlaybackListener {
	public void playbackFailed();

	public void playbackStopped();
}
