/*
 * Adapts a MyOnAudioFocusChangeListener to the platform listener type. The platform listener is
 * made once per wrapper, cached on it and forwards focus changes to it, so that request and
 * abandon hand AudioManager the same object.
 */
package com.obmetra.androidutils;

import android.media.AudioManager;

/**
 * Audio focus for FragmentationUtils: the platform listener made for a
 * MyOnAudioFocusChangeListener is kept in it, so that abandoning finds the same one.
 */
public class AudioFocusUtils {
	static public int audioManagerRequestAudioFocus(AudioManager am, final FragmentationUtils.MyOnAudioFocusChangeListener focusListener, int streamType, int durationHint) {
		AudioManager.OnAudioFocusChangeListener listener = getListener(focusListener);
		return am.requestAudioFocus(listener, streamType, durationHint);
	}

	static public int audioManagerAbandonAudioFocus(AudioManager am, FragmentationUtils.MyOnAudioFocusChangeListener focusListener) {
		// Abandoning without an earlier request still creates and caches the platform listener.
		return am.abandonAudioFocus(getListener(focusListener));
	}

	static AudioManager.OnAudioFocusChangeListener getListener(final FragmentationUtils.MyOnAudioFocusChangeListener focusListener) {
		// A null wrapper gives a null platform listener, which is passed on to AudioManager as it
		// is.
		if (focusListener == null) {
			return null;
		}
		// Locking on the wrapper keeps two concurrent first calls from each creating a different
		// platform listener.
		synchronized (focusListener) {
			if (focusListener.m_sdk8PlusFocusListener == null) {
				focusListener.m_sdk8PlusFocusListener = new AudioManager.OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focusChange) {
						focusListener.onAudioFocusChange(focusChange);
					}
				};
			}
			return (AudioManager.OnAudioFocusChangeListener) focusListener.m_sdk8PlusFocusListener;
		}
	}
}
