package com.obmetra.audio;

import android.graphics.Bitmap;

/**
 * Base of the camera audio players (Audio* drivers). SKELETON: completed in Step 4.
 */
public class AudioStub extends Thread {
	public boolean _bIsPlaybackOn;
	public boolean _bIsRecordOn;
	public boolean _bFullDuplex;
	public boolean _bAudioFocusGained;

	public boolean isPlaybackOn() {
		return _bIsPlaybackOn;
	}

	public boolean isRecordOn() {
		return _bIsRecordOn;
	}

	public void startPlayback(AudioPlaybackListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void stopPlayback() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void startRecord(AudioRecordListener listener) {
		throw new UnsupportedOperationException("SKELETON");
	}

	public void stopRecord() {
		throw new UnsupportedOperationException("SKELETON");
	}

	public Bitmap getLastVideoFrame() {
		return null;
	}

	public void resetPaths() {
	}

	public interface RecordOnlyDelegate {
		public void recordAudioInitialize(AudioStub audio);
		public boolean recordSocketPlay() throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}
}
