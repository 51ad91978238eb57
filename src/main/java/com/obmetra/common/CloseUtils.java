/*
 * Closes streams and frees AudioTrack and AudioRecord objects, ignoring a null argument.
 */
package com.obmetra.common;

import android.media.AudioRecord;
import android.media.AudioTrack;

import java.io.Closeable;

/**
 * Null-safe closing that swallows exceptions.
 */
public class CloseUtils {
	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void close(AudioTrack track) {
		if (track != null) {
			try {
				track.stop();
			} catch (Throwable e) {
			}
			// Runs even when stop() threw, for example on a track that was never started, so the
			// native resources are still freed.
			track.release();
		}
	}

	public static void close(AudioRecord record) {
		if (record != null) {
			try {
				record.stop();
			} catch (Throwable e) {
			}
			record.release();
		}
	}
}
