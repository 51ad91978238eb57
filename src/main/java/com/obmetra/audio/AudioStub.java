package com.obmetra.audio;

import android.graphics.Bitmap;
import android.media.AudioRecord;

/**
 * Base of the camera audio players (the Audio* drivers). Each one is a thread: its run() plays the
 * camera's audio while _bIsPlaybackOn is set and sends the microphone to the camera while
 * _bIsRecordOn is set, and it ends with the notify calls, which tell the listeners.
 */
public class AudioStub extends Thread {
	public volatile boolean _bIsPlaybackOn;
	public volatile boolean _bIsRecordOn;
	/** Playback goes on while recording; without it, recording silences playback. */
	public volatile boolean _bFullDuplex;
	/** Cleared while another app holds the audio focus; the players then drop what they decode. */
	public volatile boolean _bAudioFocusGained = true;

	AudioPlaybackListener _playbackListener;
	AudioRecordListener _recordListener;

	/**
	 * The talk-back half of a driver, run by an audio thread that only plays (for example
	 * AudioFfmpeg or AudioPushBlocks) while recording is on. recordAudioInitialize hands it that
	 * audio; a delegate given its audio when built needs nothing there.
	 */
	public interface RecordOnlyDelegate {
		public default void recordAudioInitialize(AudioStub audio) {
		}

		public boolean recordSocketPlay() throws Exception;
		public void recordSocketStop();
		public void recordAudioDispose();
	}

	public boolean isPlaybackOn() {
		return _bIsPlaybackOn;
	}

	public boolean isRecordOn() {
		return _bIsRecordOn;
	}

	/**
	 * Turns playback on, starting the thread on first use. A finished thread can't start again:
	 * the camera then creates a new audio object.
	 */
	public synchronized void startPlayback(AudioPlaybackListener listener) {
		_playbackListener = listener;
		_bIsPlaybackOn = true;
		startIfNew();
	}

	public synchronized void startRecord(AudioRecordListener listener) {
		_recordListener = listener;
		_bIsRecordOn = true;
		startIfNew();
	}

	public void stopPlayback() {
		_bIsPlaybackOn = false;
		interruptIfIdle();
	}

	public void stopRecord() {
		_bIsRecordOn = false;
		interruptIfIdle();
	}

	void startIfNew() {
		if (getState() == Thread.State.NEW)
			start();
	}

	/** With both halves off, run() is interrupted out of its sleeps and waits. */
	void interruptIfIdle() {
		if (!_bIsPlaybackOn && !_bIsRecordOn && isAlive())
			interrupt();
	}

	public void notifyPlaybackFailed() {
		_bIsPlaybackOn = false;
		AudioPlaybackListener listener = _playbackListener;
		if (listener != null)
			listener.playbackFailed();
	}

	public void notifyPlaybackStopped() {
		_bIsPlaybackOn = false;
		AudioPlaybackListener listener = _playbackListener;
		if (listener != null)
			listener.playbackStopped();
	}

	public void notifyRecordFailed() {
		_bIsRecordOn = false;
		AudioRecordListener listener = _recordListener;
		if (listener != null)
			listener.recordFailed();
	}

	public void notifyRecordStopped() {
		_bIsRecordOn = false;
		AudioRecordListener listener = _recordListener;
		if (listener != null)
			listener.recordStopped();
	}

	/**
	 * The newest video frame of players that also retrieve video, once; null otherwise.
	 */
	public Bitmap getLastVideoFrame() {
		return null;
	}

	/**
	 * Players that look up their stream URL again on the next connect forget it here.
	 */
	public void resetPaths() {
	}

	/**
	 * Reads iCount 16-bit samples from the microphone, in several reads if needed. It stops early
	 * when the audio's recording is turned off, the thread is interrupted or a read gives nothing.
	 * Returns the samples read, or the AudioRecord error when the first read fails.
	 */
	public static int audioRecordReadShort(AudioRecord record, AudioStub audio, short[] buf, int iCount) {
		int iTotal = 0;
		while (iTotal < iCount) {
			int iRead = record.read(buf, iTotal, iCount - iTotal);
			if (iRead < 0)
				return iTotal > 0 ? iTotal : iRead;
			if (iRead == 0)
				break;
			iTotal += iRead;
			if ((audio != null && !audio._bIsRecordOn) || Thread.currentThread().isInterrupted())
				break;
		}
		return iTotal;
	}
}
