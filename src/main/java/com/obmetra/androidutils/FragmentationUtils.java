/*
 * Helpers check the running API level and take the call path that level supports, often through
 * reflection so that methods are looked up at run time instead of being linked directly. getSdkInt
 * reads the level once and caches it in a static field that every other helper consults. A second
 * static flag makes the strict-mode change happen at most once. The storage helpers fall back step
 * by step from shared storage to app-specific directories and then to a fixed path. The other
 * helpers return a neutral value such as false or -1 when the platform is too old or a lookup
 * fails.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FragmentationUtils {
	/**
	 * Cached API level; -1 means it has not been read yet.
	 */
	static int g_iSdkInt = -1;
	static public int getSdkInt() {
		if (g_iSdkInt < 0) {
			// 3 is what getSdkInt returns when SDK_INT cannot be read.
			g_iSdkInt = 3;
			try {
				// SDK_INT is a static field, so getInt ignores the object it is given.
				Field fSdkInt = Build.VERSION.class.getField("SDK_INT");
				if (fSdkInt != null)
					g_iSdkInt = fSdkInt.getInt(Build.VERSION.class);
			}catch(Exception ex) { }
		}
		return g_iSdkInt;
	}

	/**
	 * True only on API 14 and later when ViewUtils reports no permanent menu key.
	 */
	static public boolean hasIcsNavBar(Context ctx) {
		return getSdkInt() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewUtils.hasPermanentMenuKey(ctx);
	}


	/**
	 * Installs a permit-all StrictMode thread policy, which applies to the calling thread. It acts
	 * only on API 9+ for builds that ApplicationUtils does not report as debuggable. The flag is
	 * set before those checks, so only the first call in the process can do anything, even if that
	 * call was skipped or failed.
	 */
	static public void disableStrictModeThreadPolicy(Context ctx) {
		if (!g_bDisabledStrictModeThreadPolicy) {
			g_bDisabledStrictModeThreadPolicy = true;
			if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.GINGERBREAD && !ApplicationUtils.isDebuggable(ctx)) {
				// StrictMode is looked up by reflection so older platforms still load this class
				try {
					// Each reflective step is null-checked, and a missing class or method ends in
					// the catch, leaving the current policy in place.
					Class<?> clzBuilder = Class.forName("android.os.StrictMode$ThreadPolicy$Builder");
					if (clzBuilder != null) {
						Object builder = clzBuilder.newInstance();
						if (builder != null) {
							Method methodPermitAll = clzBuilder.getMethod("permitAll");
							if (methodPermitAll != null) {
								builder = methodPermitAll.invoke(builder);
								if (builder != null) {
									Method methodBuild = clzBuilder.getMethod("build");
									if (methodBuild != null) {
										Object policy = methodBuild.invoke(builder);
										if (policy != null) {
											Class<?> clzStrictMode = Class.forName("android.os.StrictMode");
											Class<?> clzThreadPolicy = Class.forName("android.os.StrictMode$ThreadPolicy");
											Method methodSetThreadPolicy = clzStrictMode.getMethod("setThreadPolicy", clzThreadPolicy);
											// setThreadPolicy is static, so the receiver argument
											// is not used.
											methodSetThreadPolicy.invoke(clzStrictMode, policy);
										}
									}
								}
							}
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the first usable of: the writable shared storage root, the app's private files
	 * directory, then the fixed path /sdcard. An exception at a step falls through to the next, so
	 * the result is never null.
	 */
	static public File getInternalFilesDir(Context ctx) {
		File filesDir;
		try {
			File externalFilesDir = Environment.getExternalStorageDirectory();
			if (externalFilesDir != null && externalFilesDir.canWrite()) {
				filesDir = externalFilesDir;
				return filesDir;
			}
		}catch(Exception ex) {
		}
		try {
			filesDir = ctx.getFilesDir();
			if (filesDir != null)
				return filesDir;
		}catch(Exception ex) {
		}
		filesDir = new File("/sdcard");
		return filesDir;
	}

	/**
	 * On API 19+ returns the platform's array; on API 8-18 returns a one-element array. It returns
	 * null below API 8, when the lookup throws, or when the single directory is null. Callers such
	 * as getExternalStorageDirectory check each entry for null.
	 */
	public static File[] getExternalFilesDirs(Context ctx, String type) {
		File[] ret = null;
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.KITKAT) {
			try {
				Method mGetExternalFilesDirs = Context.class.getMethod("getExternalFilesDirs", String.class);
				if (mGetExternalFilesDirs != null) {
					ret = (File[])mGetExternalFilesDirs.invoke(ctx, type);
				}
			}catch(Exception ex) {}
		}else if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.FROYO) {
			try {
				Method mGetExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
				if (mGetExternalFilesDir != null) {
					File fDir = (File)mGetExternalFilesDir.invoke(ctx, type);
					if (fDir != null) {
						ret = new File[1];
						ret[0] = fDir;
					}
				}
			}catch(Exception ex) {}
		}
		return ret;
	}

	/**
	 * Same chain as getInternalFilesDir, with the app-specific directories tried second and
	 * scanned from the last entry back. With two entries it tries index 1 before index 0 and
	 * returns the first writable one.
	 */
	static public File getExternalStorageDirectory(Context ctx) {
		File filesDir;
		try {
			File externalFilesDir = Environment.getExternalStorageDirectory();
			if (externalFilesDir != null && externalFilesDir.canWrite()) {
				filesDir = externalFilesDir;
				return filesDir;
			}
		}catch(Exception ex) {
		}
		File[] paths = getExternalFilesDirs(ctx, null);
		if (paths != null && paths.length > 0) {
			for (int i = paths.length - 1; i >= 0; --i) {
				if (paths[i] != null && paths[i].canWrite()) {
					filesDir = paths[i];
					return filesDir;
				}
			}
		}
		try {
			filesDir = ctx.getFilesDir();
			if (filesDir != null)
				return filesDir;
		}catch(Exception ex) {
		}
		filesDir = new File("/sdcard");
		return filesDir;
	}

	/**
	 * On API 8+ returns a new CursorNoErrorOnClosed around c, and on older levels c itself, so
	 * callers use the returned cursor.
	 */
	public static Cursor wrapCursorIfNeeded(Cursor c) {
		Cursor ret = c;
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.FROYO)
			ret = new CursorNoErrorOnClosed(c);
		return ret;
	}

	/**
	 * Callers extend this rather than a platform listener. m_sdk8PlusFocusListener is
	 * package-private and typed as Object.
	 */
	public static abstract class MyOnAudioFocusChangeListener {
		abstract public void onAudioFocusChange(int iFocusChange);

		Object m_sdk8PlusFocusListener;
	}

	/**
	 * Passes on AudioFocusUtils' result, or -1 if that call throws.
	 */
	static public int audioManagerRequestAudioFocus(final AudioManager am, final MyOnAudioFocusChangeListener focusListener, int streamType, int durationHint) {
		int ret = -1;
		try {
			ret = AudioFocusUtils.audioManagerRequestAudioFocus(am, focusListener, streamType, durationHint);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	static public int audioManagerAbandonAudioFocus(final AudioManager am, final MyOnAudioFocusChangeListener focusListener) {
		int ret = -1;
		try {
			ret = AudioFocusUtils.audioManagerAbandonAudioFocus(am, focusListener);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * Below API 8 it only makes the voice-call stream solo and returns -1. Otherwise it requests
	 * full gain on the music stream. Undo it with abandonAudioFocus using the same listener
	 * object.
	 */
	public static int requestAudioFocus(Context context, MyOnAudioFocusChangeListener focusListener) {
		int ret = -1;
		final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.FROYO)
			am.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		else {
			ret = audioManagerRequestAudioFocus(am, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
		return ret;
	}

	/**
	 * Reverses requestAudioFocus: below API 8 it unsolos the voice-call stream, and otherwise it
	 * abandons the focus held for focusListener.
	 */
	public static int abandonAudioFocus(Context context, MyOnAudioFocusChangeListener focusListener) {
		int ret = -1;
		final AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if (FragmentationUtils.getSdkInt() < Build.VERSION_CODES.FROYO)
			am.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		else {
			ret = audioManagerAbandonAudioFocus(am, focusListener);
		}
		return ret;
	}

	/**
	 * API 23+ treats any non-zero lock-task state as locked, and API 21-22 uses the older boolean
	 * query. Earlier levels and any reflection failure give false. A null Boolean from the older
	 * query throws on unboxing, is caught, and also gives false.
	 */
	public static boolean isAppInLockTaskMode(Context ctx) {
		boolean ret = false;
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.M) {
				Method mGetLockTaskModeState = ActivityManager.class.getMethod("getLockTaskModeState");
				if (mGetLockTaskModeState != null) {
					Integer state = (Integer) mGetLockTaskModeState.invoke(activityManager);
					ret = state != null && state != 0;
				}
			}else if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.LOLLIPOP) {
				Method mIsInLockTaskMode = ActivityManager.class.getMethod("isInLockTaskMode");
				if (mIsInLockTaskMode != null) {
					Boolean state = (Boolean) mIsInLockTaskMode.invoke(activityManager);
					ret = state;
				}
			}
		}catch(Exception ex) {}
		return ret;
	}

	/**
	 * Below API 23 it returns true without checking. When permission is missing and a request is
	 * wanted, it opens this package's overlay settings screen and still returns false. The outcome
	 * comes back with request code iResultCode, so check again then. A missing settings screen is
	 * ignored.
	 */
	static public boolean hasOverlayPermission(Activity activity, boolean bRequestPermissionIfNeeded, final int iResultCode) {
		boolean ret = false;
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.M) {
			ret = Settings.canDrawOverlays(activity);
			if (!ret && bRequestPermissionIfNeeded) {
				try {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					activity.startActivityForResult(intent, iResultCode);
				} catch (ActivityNotFoundException e) {
				}
			}
		}else{
			ret = true;
		}
		return ret;
	}

	/**
	 * True only on API 24+ when background data is restricted for this app; the disabled and
	 * whitelisted statuses give false. When true, it also shows a dialog with iMsgId without
	 * waiting for it. That dialog's OK button opens this package's settings page for lifting the
	 * restriction.
	 */
	public static boolean isRestrictedBackgroundNetwork(final Context ctx, final int iMsgId) {
		boolean ret = false;
		if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.N) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			switch(connectivityManager.getRestrictBackgroundStatus()) {
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
				ret = false;
				break;
			case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
				ret = true;
				break;
			}
			if (ret) {
				new AlertDialog.Builder(ctx)
						.setMessage(iMsgId)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + ctx.getPackageName()));
											// NEW_TASK lets the start succeed when ctx is not an
											// Activity.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
											intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
											ctx.startActivity(intent);
										} catch (ActivityNotFoundException e) {

										}

									}
								}
						)
						.setNegativeButton(android.R.string.cancel, null)
						.create()
						.show();
			}
		}
		return ret;
	}

	/**
	 * Tri-state result: 1 if granted, 0 if not granted, -1 below API 30 or when the reflective
	 * call fails.
	 */
	public static int isExternalStorageManager() {
		int ret = -1;
		try {
			if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.R) {
				Method mIsExternalStorageManager = Environment.class.getMethod("isExternalStorageManager");
				if (mIsExternalStorageManager != null) {
					Boolean state = (Boolean) mIsExternalStorageManager.invoke(null);
					if (state != null && state) {
						ret = 1;
					} else {
						ret = 0;
					}
				}
			}
		}catch (Exception ex) {}
		return ret;
	}

	/**
	 * Tries the per-package all-files access screen first, then the general list. Returns true if
	 * either one started and false if neither exists.
	 */
	public static boolean startActivityManageAppAllFileAccessPermission(Context ctx) {
		final String ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION";
		final String ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION = "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION";
		boolean ret = false;
		String data = "package:" + ctx.getPackageName();
		try {
			Intent intent = new Intent(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse(data));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			ctx.startActivity(intent);
			ret = true;
		}catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent(ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				ctx.startActivity(intent);
				ret = true;
			}catch (ActivityNotFoundException e2) {
			}
		}
		return ret;
	}

	/**
	 * Receives the system UI visibility flags as an int.
	 */
	static public interface ViewOnSystemUiVisibilityChangeListener {
		public void onSystemUiVisibilityChange(int iVisibility);
	}

	/**
	 * Loads the helper class by name and calls its static method with a null receiver. If the
	 * class or method is missing, the failure is swallowed and no listener is set.
	 */
	static public void setOnSystemUiVisibilityChangeListener(final Activity activity, final ViewOnSystemUiVisibilityChangeListener listener) {
		try {
			final String strClassPath = "com.obmetra.androidutils.IcsNavBarHelper";
			Class<?> clsHelper = Class.forName(strClassPath);
			if (clsHelper != null) {
				Method mSetListener = clsHelper.getMethod("setOnSystemUiVisibilityChangeListener", Activity.class, ViewOnSystemUiVisibilityChangeListener.class);
				if (mSetListener != null) {
					mSetListener.invoke(null, activity, listener);
				}
			}
		}catch(Exception ex) {}
	}

	/**
	 * Set by the first call to disableStrictModeThreadPolicy and never cleared.
	 */
	static boolean g_bDisabledStrictModeThreadPolicy = false;
}
