package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.obmetra.common.StringUtils;

public class SoundUtils {
	static final String TAG = SoundUtils.class.getSimpleName();

	/**
	 * The sound the user chose as the default notification, or null when there is none.
	 */
	static public Uri getDefaultNotificationSound(Context ctx) {
		Uri uri = null;
		try {
			uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION);
		}
		catch (Exception e) {
			Log.w(TAG, "no default notification sound", e);
		}
		return uri;
	}

	/**
	 * Plays the sound at strUri once; null or empty means silent.
	 */
	static public void playRingtoneNotification(Context ctx, String strUri) {
		if (StringUtils.isEmpty(strUri)) {
			return;
		}
		try {
			Ringtone ringtone = RingtoneManager.getRingtone(ctx, Uri.parse(strUri));
			if (ringtone != null) {
				ringtone.play();
			}
		}
		catch (Exception e) {
			Log.w(TAG, "failed to play " + strUri, e);
		}
	}

	/**
	 * Plays res/raw/&lt;strRawName&gt; once, found by name; a missing resource plays nothing.
	 */
	static public void playWavFromRaw(Context ctx, String strRawName) {
		int iResId = ctx.getResources().getIdentifier(strRawName, "raw", ctx.getPackageName());
		if (iResId == 0) {
			return;
		}
		try {
			MediaPlayer player = MediaPlayer.create(ctx, iResId);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
		catch (Exception e) {
			Log.w(TAG, "failed to play raw " + strRawName, e);
		}
	}
}
