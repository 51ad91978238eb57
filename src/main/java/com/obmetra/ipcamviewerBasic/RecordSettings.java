package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.ResourceUtils;

import java.io.File;

/**
 * Record-mode settings, kept in the SharedRecordPrefs preferences file and exportable to or
 * importable from an XML file.
 */
public class RecordSettings {
	
	public static final String TAG = RecordSettings.class.getPackage().getName();
	
	final static String SHARED_RECORD_PREFS_NAME = "SharedRecordPrefs";
	
	private static final String KEY_SHOW_HELP_ON_START = "showHelpOnStart";
	private static final String KEY_RECORD_PATH = "recordPath";
	private static final String KEY_RATE_IPCAM_SECONDS = "rateIpcam";
	private static final String KEY_RATE_WEBCAM_SECONDS = "rateWebcam";
	private static final String KEY_RECYCLE_AT_MB = "recycleAtMb";
	private static final String KEY_RECORD_QUALITY = "recordQuality";
	public static final int DEFAULT_NOTIF_AVAILABLE_VALUE = -1;
	private static final String KEY_STAY_IN_MD_SECONDS = "stayInMd";
	private static final String KEY_RECORD_MOTION_NOTIF_ENABLE = "recordMotionNotifEnable";
	private static final String KEY_RECORD_MOTION_EMAIL_ADDRESS = "recordMotionEmailAddress";
	private static final String KEY_RECORD_DISCARD_AFTER_DAYS = "recordDiscardAfterDays";
	
	
	/**
	 * Process-wide and never written to preferences or XML; it starts at
	 * DEFAULT_NOTIF_AVAILABLE_VALUE (-1) on each launch.
	 */
	static long _lRecordMotionEmailCountAvailable = DEFAULT_NOTIF_AVAILABLE_VALUE;

	// Candidate removable storage locations, tried in order
	static final String[] g_arrMicroSdPaths = {
		"/mnt/usb_storage",
		"/mnt/external_sd",
		"/sdcard/_ExternalSD",
		"/Removable/MicroSD",
		"/mnt/media",
		"/storage/sdcard0",
		"/storage/usb0",
		"/storage/usbdisk0",
		"/storage/extSdCard",
		"/storage/sdcard1"
	};

	
	/**
	 * Get an existing, best-guess or desired (external) location to which
	 * capture images will be stored.  This method presumes the caller wants
	 * to store to the (primary) external location (the path returned from
	 * {@link FragmentationUtils#getExternalStorageDirectory(Context)}.
	 * 
	 * @return Absolute path to a best-guess candidate to where the
	 *         main images reside.  The returned path is what the caller
	 *         should reference.  The returned path include any necessary
	 *         app-specific storage sub-directories.
	 */
	public static String getDefaultRecordDirectory(Context ctx) {
		// The first writable candidate wins, and primary external storage is used only when none
		// is writable. For example, if only "/storage/sdcard1" is writable, the result is
		// "/storage/sdcard1/IpCamViewer/Record".
		String output = null;

		for (String strPath : g_arrMicroSdPaths) {
			File fExternal = new File(strPath);
			if (ResourceUtils.canWriteReally(fExternal)) {
				output = fExternal.getAbsolutePath();
				break;
			}
		}
		
		if (output == null) {
			File path = FragmentationUtils.getExternalStorageDirectory(ctx);
			if (path != null)
				output = path.getAbsolutePath();
		}
		
		return output + "/IpCamViewer/Record";
	}

	
	/**
	 * Try to get the root absolute where a secondary (writable) storage location may
	 * reside.  This traditionally is a micro sd card rather than the built-in partition,
	 * although partitions could be used.  
	 *
	 * @return Absolute path in which the caller may store stuff on a SECONDARY
	 *         storage location, or null if it can't be determined.
	 */
	public static File getSecondaryStorageDirectoryRoot(Context ctx) {
		File output = null;
		
		File[] arrPaths = FragmentationUtils.getExternalFilesDirs(ctx, null);
		
		// A null or empty list means no storage can be determined, so null is returned.
		if (arrPaths == null || arrPaths.length == 0)
			return output;
		
		// getExternalFilesDirs lists primary storage first, so scanning from the end prefers
		// secondary storage. If only index 0 is writable, the primary directory is returned.
		for (int i = arrPaths.length - 1; i >= 0; --i) {
			File fDir = arrPaths[i];
			if (ResourceUtils.canWriteReally(fDir)) {
				output = fDir;
				break;
			}
		}
		
		return output;
	}
	
	/**
	 * Try to get the absolute path of a secondary (writable) storage location appropriate
	 * for storing captured files.  This traditionally is a micro sd card rather than the built-in partition,
	 * although partitions could be used.
	 * 
	 * @return Absolute path in which the caller may store stuff on a SECONDARY
	 *         storage location, or null if it can't be determined.  If the directory
	 *         does not exist, and it's parent does, this method assumes that it
	 *         will be able to create it at that point in the future and returns
	 *         the directory regardless.
	 * @see RecordSettings#getSecondaryStorageDirectoryRoot(Context)
	 */
	public static String getSecondaryStorageDirectory(Context ctx) {
		String output = null;
		File root = getSecondaryStorageDirectoryRoot(ctx);
		if (root != null)
			output = root.getAbsolutePath() + "/Record";
		return output;
	}

	
	boolean _bShowHelpOnStart;
	String _strRecordPath;
	int _iRecycleAtMb;
	int _iRateIpcamSeconds;
	int _iRateWebcamSeconds;
	int _iRecordQuality;
	int _iStayInMdSeconds;
	boolean _bRecordMotionNotifEnable;
	String _strRecordMotionEmailAddress;
	int _iDiscardAfterDays;
	
	/**
	 * Unset keys fall back to these defaults: help shown, 500 MB recycle, ipcam rate -1, webcam
	 * rate 1800 s, quality 80, 15 s motion stay, notifications off and 30 days discard. The record
	 * path default is resolved from storage at load time.
	 */
	void loadFromSharedPreferences(Context ctx, SharedPreferences prefs) {

		_bShowHelpOnStart = prefs.getBoolean(KEY_SHOW_HELP_ON_START, true);

		_strRecordPath = prefs.getString(KEY_RECORD_PATH, null);
		if (_strRecordPath == null)
			_strRecordPath = getDefaultRecordDirectory(ctx);

		_iRecycleAtMb = prefs.getInt(KEY_RECYCLE_AT_MB, 500);
		
		_iRateIpcamSeconds = prefs.getInt(KEY_RATE_IPCAM_SECONDS, -1);
		_iRateWebcamSeconds = prefs.getInt(KEY_RATE_WEBCAM_SECONDS, 1800);  // 30 min
		
		_iRecordQuality = prefs.getInt(KEY_RECORD_QUALITY, 80);
		
		_iStayInMdSeconds = prefs.getInt(KEY_STAY_IN_MD_SECONDS, 15);

		_bRecordMotionNotifEnable = prefs.getBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, false);
		_strRecordMotionEmailAddress = prefs.getString(KEY_RECORD_MOTION_EMAIL_ADDRESS, null);
	
		_iDiscardAfterDays = prefs.getInt(KEY_RECORD_DISCARD_AFTER_DAYS, 30);
	}
	
	public void saveToSharedPreferences(Context ctx) {

		// Mode 0 is MODE_PRIVATE, the same file that getSingleton reads.
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_RECORD_PREFS_NAME, 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		editor.putString(KEY_RECORD_PATH, _strRecordPath);
		editor.putInt(KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		editor.putInt(KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		editor.putInt(KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		editor.putInt(KEY_RECORD_QUALITY, _iRecordQuality);
		editor.putInt(KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		editor.putBoolean(KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		editor.putString(KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		editor.putInt(KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
		
		// commit writes synchronously before returning.
		editor.commit();
	}


	public boolean isShowHelpOnStart() {
		return _bShowHelpOnStart;
	}

	public void setShowHelpOnStart(boolean value) {
		_bShowHelpOnStart = value;
	}

	public String getRecordPath() {
		return _strRecordPath;
	}

	/**
	 * Stored as an int and widened to long for callers.
	 */
	public long getRecycleAtMb() {
		return _iRecycleAtMb;
	}

	public int getRateIpCamSeconds() {
		return _iRateIpcamSeconds;
	}

	public int getRateWebCamSeconds() {
		return _iRateWebcamSeconds;
	}

	public int getRecordQuality() {
		return _iRecordQuality;
	}

	public int getStayInMdSeconds() {
		return _iStayInMdSeconds;
	}

	public void setStayInMdSeconds(int iStayInMdSeconds) {
		this._iStayInMdSeconds = iStayInMdSeconds;
	}

	public boolean getRecordMotionNotifEnable() {
		return _bRecordMotionNotifEnable;
	}

	public void setRecordMotionNotifEnable(boolean value) {
		_bRecordMotionNotifEnable = value;
	}
	
	public String getRecordMotionEmailAddress() {
		return _strRecordMotionEmailAddress;
	}

	public void setRecordMotionEmailAddress(String value) {
		_strRecordMotionEmailAddress = value;
	}

	public int getDiscardAfterDays() {
		return _iDiscardAfterDays;
	}

	public void setDiscardAfterDays(int iDiscardAfterDays) {
		_iDiscardAfterDays = iDiscardAfterDays;
	}
	
	public static long getRecordMotionEmailCountAvailable() {
		return _lRecordMotionEmailCountAvailable;
	}
	
	public static void setRecordMotionEmailCountAvailable(long value) {
		_lRecordMotionEmailCountAvailable = value;
	}

	static RecordSettings g_singleton;
	/**
	 * Built once under the class lock, with preferences loaded using the first caller's context;
	 * later calls ignore ctx and never reload the file.
	 */
	public static RecordSettings getSingleton(Context ctx) {

		if (g_singleton == null) {
			synchronized (RecordSettings.class) {
				if (g_singleton == null) {
					
					SharedPreferences prefs = ctx.getSharedPreferences(RecordSettings.SHARED_RECORD_PREFS_NAME, Context.MODE_PRIVATE);
					RecordSettings output = new RecordSettings();
					output.loadFromSharedPreferences(ctx, prefs);
					
					g_singleton = output;
				}
			}
		}

		return g_singleton;
	}
	
	/**
	 * Writes the same keys used in preferences, one fragment each, wrapped in a recordsettings
	 * element.
	 */
	public String saveTransferrableSettingsToXml() {
		StringBuilder buf = new StringBuilder();
		
		buf.append("<recordsettings>\r\n");
		
		Settings.appendXmlFragment(buf, KEY_SHOW_HELP_ON_START, _bShowHelpOnStart);
		Settings.appendXmlFragment(buf, KEY_RECORD_PATH, _strRecordPath);
		Settings.appendXmlFragment(buf, KEY_RECYCLE_AT_MB, _iRecycleAtMb);
		Settings.appendXmlFragment(buf, KEY_RATE_IPCAM_SECONDS, _iRateIpcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RATE_WEBCAM_SECONDS, _iRateWebcamSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_QUALITY, _iRecordQuality);
		Settings.appendXmlFragment(buf, KEY_STAY_IN_MD_SECONDS, _iStayInMdSeconds);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_NOTIF_ENABLE, _bRecordMotionNotifEnable);
		Settings.appendXmlFragment(buf, KEY_RECORD_MOTION_EMAIL_ADDRESS, _strRecordMotionEmailAddress);
		Settings.appendXmlFragment(buf, KEY_RECORD_DISCARD_AFTER_DAYS, _iDiscardAfterDays);
        
        buf.append("</recordsettings>\r\n");
    
        String output = buf.toString();
        return output;
	}

	/**
	 * @return Did it work?
	 */
	public boolean saveTransferrableSettingsToSdcard(Context ctx) {

		boolean output = false;

		{
			File fDir = new File(Settings.getDefaultSettingsDir(ctx));
			// The settings directory is never created here; if it is missing or read-only, export
			// returns false.
			if (!fDir.exists() || !fDir.canWrite())
				return output;
		}

		// Must stay identical to the path built in loadTransferrableSettingsFromSdcard.
		String strFilepath = Settings.getDefaultSettingsDir(ctx) + "/recordsettings-" + "b" + ".xml";
		String strXml = saveTransferrableSettingsToXml();

		output = SdCardUtils.writeToFileNoEx(strFilepath, strXml);

		return output;

	}

	public void loadTransferrableSettingsFromXml(String strXml) {
		
		{
			String strValue;
			
			// Each lookup passes the current value as the fallback, so a key that is missing from
			// the XML leaves the setting unchanged.
			_bShowHelpOnStart = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_SHOW_HELP_ON_START), _bShowHelpOnStart);
			
			strValue = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_PATH), null);
			// An imported record path is applied only if it already exists and is writable on this
			// device; otherwise the current path stays.
			if (strValue != null) {
				File f = new File(strValue);
				if (f.exists() && f.canWrite())
					_strRecordPath = strValue;
			}
			_iRecycleAtMb = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECYCLE_AT_MB), _iRecycleAtMb);
			_iRateIpcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_IPCAM_SECONDS), _iRateIpcamSeconds);
			_iRateWebcamSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RATE_WEBCAM_SECONDS), _iRateWebcamSeconds);
			_iRecordQuality = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_QUALITY), _iRecordQuality);
			_iStayInMdSeconds = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_STAY_IN_MD_SECONDS), _iStayInMdSeconds);
			_bRecordMotionNotifEnable = StringUtils.toboolean(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_NOTIF_ENABLE), _bRecordMotionNotifEnable);
			_strRecordMotionEmailAddress = StringUtils.toString(Settings.getXmlFragment(strXml, KEY_RECORD_MOTION_EMAIL_ADDRESS), _strRecordMotionEmailAddress);
			_iDiscardAfterDays = StringUtils.toint(Settings.getXmlFragment(strXml, KEY_RECORD_DISCARD_AFTER_DAYS), _iDiscardAfterDays);
		}
	}

	/**
	 * Returns true once the file was read, even if no values changed. Loaded values stay in memory
	 * until saveToSharedPreferences is called.
	 */
	public boolean loadTransferrableSettingsFromSdcard(Context ctx) {
		
		boolean output = false;
		
		String strFilepath = Settings.getDefaultSettingsDir(ctx) + "/recordsettings-" + "b" + ".xml";
		
		File fXml = new File(strFilepath);
		if (!fXml.exists())
			return output;
		
		String strXml = SdCardUtils.readFromFileNoEx(strFilepath);
		if (strXml != null) {
			loadTransferrableSettingsFromXml(strXml);
			output = true;
		}
		
		return output;
	}
	
}
