package com.obmetra.audio;

/**
 * Told when the playback of a camera's audio ends (AudioStub.notifyPlaybackFailed/Stopped).
 */
public interface AudioPlaybackListener {
	public void playbackFailed();
	public void playbackStopped();
}
