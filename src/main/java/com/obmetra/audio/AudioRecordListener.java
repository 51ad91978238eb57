package com.obmetra.audio;

/**
 * Told when sending the microphone to a camera ends (AudioStub.notifyRecordFailed/Stopped).
 */
public interface AudioRecordListener {
	public void recordFailed();
	public void recordStopped();
}
