package com.obmetra.audio;

/**
 * Base of the camera audio players (Audio* drivers). SKELETON: completed in Step 4.
 */
public class AudioStub extends Thread {
	public boolean _bIsPlaybackOn;
	public boolean _bIsRecordOn;
	public boolean _bFullDuplex;
	public boolean _bAudioFocusGained;

	public interface RecordOnlyDelegate {
		public void recordAudioInitialize(AudioStub audio);
		public boolean recordSocketPlay() throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}
}
