/*
 * Keeps the app's preferences as plain fields, reads them from and writes them to Android
 * SharedPreferences, and exports a subset to an XML file in the app's internal files directory.
 * createFromSharedPreferences hands out a clone of the static snapshot g_lastSettings when one
 * exists and reads the prefs only when it does not. saveToSharedPreferences commits the fields and
 * then replaces that snapshot, so later callers see the saved values without rereading storage.
 * Some load defaults depend on values read earlier in the same load, so the read order matters.
 * Static helpers report version data, installer and signature checks, and cache their answers in
 * static fields after the first call.
 */
package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obmetra.WebCamViewerCommon.SdCardUtils;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.androidutils.FragmentationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.ipcamviewerBasic.webserver.IpCamWebServerSingleton;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Cloneable lets Object.clone make a field-by-field copy. Every instance field is a primitive, a
 * String or an enum value, so a clone shares no mutable state with its source, and the static
 * snapshot cannot be changed through a copy handed to a caller.
 */
public class Settings implements Cloneable {

    /**
     * The package name doubles as the log tag for the Log.e calls in the version and installer
     * helpers.
     */
    public final static String TAG = Settings.class.getPackage().getName();
    /**
     * Snapshot of the last saved settings. Only saveToSharedPreferences assigns it, so it stays
     * null in a process until the first save; createFromSharedPreferences clones it and
     * getCachedSharedPreferences returns it directly.
     */
    static Settings g_lastSettings;

    /**
     * Name of the preferences file opened by getVersionInstallMillis; the load and save methods
     * use whatever prefs object the caller passes in.
     */
    public final static String SHARED_PREFS_NAME = "SharedPrefs";
    private static final String KEY_TYPE = "type";
    private static final String KEY_URL = "url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PORTOVERRIDES = "portOverrides";
    private static final String KEY_WIDGET_FREQ = "widgetFreq";
    private static final String KEY_WIDGET_CELLULAR_FREQ = "widgetCellularFreq";
    private static final String KEY_LAST_POSITION = "lastPosition";
    private static final String KEY_LAST_SET_NAME = "lastSetName";
    private static final String KEY_SNAPSHOT_DIR = "snapshotDir";
    private static final String KEY_EXPORT_PATHS = "exportPaths";
    private static final String KEY_ENABLE_AUTO_SCREEN_ORIENTATION = "enableAutoScreenOrientation";
    private static final String KEY_AUTO_HIDE_CONTROLS = "autoHideControls";
    private static final String KEY_AUTO_HIDE_CAMERA_INFO = "autoHideCameraInfo";
    private static final String KEY_FORCE_FULL_BRIGHTNESS = "forceFullBrightness";
    private static final String KEY_HIDE_PTZ_MESSAGES = "hidePtzMessages";
    private static final String KEY_USER_AGENT = "userAgent";
    private static final String KEY_TYPE_WEBCAM = "typeWebCam";
    private static final String KEY_URL_WEBCAM = "urlWebCam";
    /**
     * Returned by getVersionNumber when the package lookup fails; it then also ends up inside the
     * per-version install key built by getVersionInstallMillis.
     */
    static final String UNKNOWN_VERSION = "?";
    private static final String KEY_LAST_CHANGE_LOG_SEEN = "lastChangeLogSeen";
    private static final String KEY_WIDGET_NAME_LOCATION = "widgetNameLocation";
    public static final String LAST_CHANGE_LOG_SEEN_OVERRIDE = "override";
    private static final String KEY_START_ACTIVITY = "startActivity";
    private static final String KEY_RECORD_MODE = "recordMode";
    private static final String KEY_APP_PASSWORD = "appPassword";
    private static final String KEY_APP_PASSWORD_TIMEOUT_MILLIS = "appPasswordTimeoutMillis";
    private static final String KEY_SHOW_STATUS_BAR_GALLERY = "showStatusBarGallery";
    private static final String KEY_SHOW_STATUS_BAR_MATRIX = "showStatusBarMatrix";
    private static final String KEY_SHOW_STATUS_BAR_DETAIL = "showStatusBarDetail";
    private static final String KEY_WIDGET_ROAMING = "widgetRoaming";
    private static final String KEY_CONNECT_TIMEOUT_SEC = "connectTimeoutSec";
    private static final String KEY_DIM_DISPLAY_PERCENT = "dimDisplayPercent";
    private static final String KEY_ENABLE_WEBCAMS = "enableWebcams";
    private static final String KEY_AUTO_SEQUENCE_SEC = "autoSequenceSec";
    private static final String KEY_DISABLE_NETWORK_CHECK = "disableNetworkCheck";
    private static final String KEY_DISABLE_GOOGLE_INAPP = "disableGoogleInApp";
    private static final String KEY_CONN_LOSS_SOUND = "connLossSound";
    private static final String KEY_MOTION_DETECTION_SOUND = "motionDetectionSound";
    private static final String KEY_SHOW_CHANGE_LOG = "showChangeLog";
    private static final String KEY_USE_NEWER_QSEE_CODE = "useNewerQseeCode";
    private static final String KEY_SHOW_WIDGET_TIMESTAMP = "showWidgetTimestamp";
    private static final String KEY_SHOW_WIDGET_CAMERA_NAME = "showWidgetCameraName";
    private static final String KEY_FORCE_RESET_CONNECTION = "forceResetConnection";
    private static final String KEY_DISABLE_PTZ_GESTURES = "disablePtzGestures";
    private static final String KEY_BACKGROUND_AUDIO_MODE = "backgroundAudioMode";
    private static final String KEY_LAST_RUN_VERSION = "lastRunVersion";
    private static final String KEY_ENABLE_PUBLIC_CAMS = "enablePublicCams";
    private static final String KEY_ENABLE_WEBSERVER = "enableWebServer";
    private static final String KEY_WEBSERVER_IP = "WebServerIp";
    private static final String KEY_WEBSERVER_PORT = "WebServerPort";
    private static final String KEY_WEBSERVER_VIEWER_NAME = "WebServerViewerName";
    private static final String KEY_WEBSERVER_VIEWER_PWD = "WebServerViewerPwd";
    private static final String KEY_WEBSERVER_ADMIN_NAME = "WebServerAdminName";
    private static final String KEY_WEBSERVER_ADMIN_PWD = "WebServerAdminPwd";
    private static final String KEY_WEBSERVER_USE_SSL = "WebServerUserSsl";
    private static final String KEY_DETAIL_VIEW_AUTO_SEQUENCE = "detailViewAutoSequence";
    private static final String KEY_MATRIX_VIEW_AUTO_SEQUENCE = "matrixViewAutoSequence";
    private static final String KEY_MATRIX_NAME_FONT_SIZE = "matrixNameFontSize";
    private static final String KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO = "matrixIgnoreAspectRatio";
    private static final String KEY_ENABLE_PUBLIC_TL_CAMS = "enablePublicTlCams";
    private static final String KEY_MATRIX_VIEW_COLUMNS = "matrixViewColumns";
    private static final String KEY_DISABLE_NEWER_TLS11PLUS = "disableNewTlsPlus";
    private static final String KEY_AUTOSTART_GUI = "autostartGui";

    /**
     * Sentinel stored in a sound field to mean the device's default notification sound;
     * getSoundWithDefaultCheck swaps it for a real URI when the sound is read.
     */
    private static final String DEFAULT_SOUND_VALUE = "***Default***";
    /**
     * Fallback for _strTypeWebCam when no webcam type is stored and the stored camera type cannot
     * be moved into the webcam slot.
     */
    public final static String DEFAULT_WEBCAM_TYPE = "Traffic Cams US,OH";

    /**
     * Each field below mirrors one preference key. String fields may be null when the key is
     * absent and no default is given, so readers must handle null.
     */
    String _strType;
    String _strUrl;
    String _strUsername;
    String _strPassword;
    String _strPortOverrides;
    int _iWidgetFreq;
    int _iWidgetCellularFreq;
    int _iLastPosition;
    String _strLastSetName;
    String _strSnapshotDir;
    String _strExportPaths;
    boolean _bEnableAutoScreenOrientation;
    boolean _bAutoHideControls;
    boolean _bHidePtzMessages;
    int _iUserAgent;
    String _strTypeWebCam;
    String _strUrlWebCam;
    String _strLastChangeLogSeen;
    int _iWidgetNameLocation;
    /**
     * Restored from the stored enum name during load; setStartActivity never stores RECORD_VIEW
     * here, because record mode is tracked separately by _bRecordMode.
     */
    START_ACTIVITY _startActivity;
    boolean _bRecordMode;
    String _strAppPassword;
    int _iAppPasswordTimeoutMillis;
    boolean _bShowStatusBarGallery;
    boolean _bShowStatusBarMatrix;
    boolean _bShowStatusBarDetail;
    boolean _bWidgetRoaming;
    int _iConnectTimeoutSec;
    int _iDimDisplayPercent;
    boolean _bEnableWebcams;
    int _iAutoSequenceSec;
    boolean _bDisableNetworkCheck;
    boolean _bDisableGoogleInApp;
    String _strConnLossSound;
    String _strMotionDetectionSound;
    boolean _bShowChangeLog;
    boolean _bUseNewerQseeCode;
    boolean _bShowWidgetTimestamp;
    boolean _bShowWidgetCameraName;
    boolean _bForceResetConnection;
    boolean _bDisablePtzGestures;
    int _iBackgroundAudioMode;
    String _strLastRunVersion;
    boolean _bEnablePublicCams;
    boolean _bEnableWebServer;
    String _strWebServerIp;
    int _iWebServerPort;
    String _strWebServerViewerName;
    String _strWebServerViewerPwd;
    String _strWebServerAdminName;
    String _strWebServerAdminPwd;
    boolean _bWebServerUseSsl;
    boolean _bDetailViewAutoSequence;
    boolean _bMatrixViewAutoSequence;
    int _iMatrixNameFontSize;
    boolean _bMatrixViewIgnoreAspectRatio;
    boolean _bEnablePublicTlCams;
    int _iMatrixViewColumns;
    /**
     * Held as an int but persisted and exported as a decimal string, because the loader reads this
     * key with getString.
     */
    int _iDisableNewerTls11Plus;
    boolean _bAutostartGui;
    boolean _bForceFullBrightness;
    boolean _bAutoHideCameraInfo;

    /**
     * Fills every field from prefs and falls back to defaults for absent keys. The order is
     * significant: _strType must be read before the webcam migration, _strLastChangeLogSeen before
     * the Qsee default, and _strLastRunVersion before the three string-encoded flags whose
     * defaults depend on it.
     */
    protected void loadFromSharedPreferences(SharedPreferences prefs) {
        // The non-null default means the webcam migration below still looks up a provider on a
        // fresh install.
        _strType = prefs.getString(KEY_TYPE,
                "IPCAM1, IPCAM2");
        _strUrl = prefs.getString(KEY_URL, null);
        _strUsername = prefs.getString(KEY_USERNAME, null);
        _strPassword = prefs.getString(KEY_PASSWORD, null);
        _strPortOverrides = prefs.getString(KEY_PORTOVERRIDES,
                "");

        _iWidgetFreq = prefs.getInt(KEY_WIDGET_FREQ, 300);
        _iWidgetCellularFreq = prefs.getInt(KEY_WIDGET_CELLULAR_FREQ, 900);
        _iLastPosition = prefs.getInt(KEY_LAST_POSITION, 0);
        _strLastSetName = prefs.getString(KEY_LAST_SET_NAME, null);

        _strSnapshotDir = prefs.getString(KEY_SNAPSHOT_DIR, null);
        _strExportPaths = prefs.getString(KEY_EXPORT_PATHS, "");
        _bEnableAutoScreenOrientation = prefs
                .getBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION, true);
        _bHidePtzMessages = prefs.getBoolean(KEY_HIDE_PTZ_MESSAGES, false);
        _bAutoHideControls = prefs.getBoolean(KEY_AUTO_HIDE_CONTROLS, true);
        _bAutoHideCameraInfo = prefs.getBoolean(KEY_AUTO_HIDE_CAMERA_INFO, false);
        _bForceFullBrightness = prefs.getBoolean(KEY_FORCE_FULL_BRIGHTNESS, false);

        _iUserAgent = prefs.getInt(KEY_USER_AGENT, 6);
        _strTypeWebCam = prefs.getString(KEY_TYPE_WEBCAM, null);
        _strUrlWebCam = prefs.getString(KEY_URL_WEBCAM, null);
        // Migration applied when no webcam type is stored. If the provider for the stored camera
        // type reports capability bit 2048, that type moves into the webcam slot and _strType
        // becomes null. Example: typeWebCam absent and the provider for _strType has the bit, so
        // _strTypeWebCam = old _strType and _strType = null; any other case leaves
        // DEFAULT_WEBCAM_TYPE.
        if (_strTypeWebCam == null) {
            _strTypeWebCam = DEFAULT_WEBCAM_TYPE;
            if (_strType != null) {
                CameraProviderInterface p = CameraFactory.getSingleton().getProvider(_strType);
                if (p != null) {
                    if (p.hasCapability(2048)) {
                        _strTypeWebCam = _strType;
                        _strType = null;
                    }
                }
            }
        }
        _strLastChangeLogSeen = prefs.getString(KEY_LAST_CHANGE_LOG_SEEN, null);
        _iWidgetNameLocation = prefs.getInt(KEY_WIDGET_NAME_LOCATION, 4);
        _bRecordMode = prefs.getBoolean(KEY_RECORD_MODE, false);
        // The app password is stored encoded by encodeVar. If decodeVar gives back text equal to
        // what was stored, including the absent case, the value is treated as not encoded and the
        // password is cleared to null rather than accepted as typed.
        String strAppPasswordOld = prefs.getString(KEY_APP_PASSWORD, null);
        _strAppPassword = EncodingUtils.decodeVar(strAppPasswordOld);
        if (StringUtils.equals(strAppPasswordOld,_strAppPassword)) {
            _strAppPassword = null;
        }
        _iAppPasswordTimeoutMillis = prefs.getInt(KEY_APP_PASSWORD_TIMEOUT_MILLIS, 0);
        _bShowStatusBarGallery = prefs.getBoolean(KEY_SHOW_STATUS_BAR_GALLERY, false);
        _bShowStatusBarMatrix = prefs.getBoolean(KEY_SHOW_STATUS_BAR_MATRIX, false);
        _bShowStatusBarDetail = prefs.getBoolean(KEY_SHOW_STATUS_BAR_DETAIL, false);
        _bWidgetRoaming = prefs.getBoolean(KEY_WIDGET_ROAMING, false);
        _iConnectTimeoutSec = prefs.getInt(KEY_CONNECT_TIMEOUT_SEC, 15);
        _iDimDisplayPercent = prefs.getInt(KEY_DIM_DISPLAY_PERCENT, 0);
        _bEnableWebcams = prefs.getBoolean(KEY_ENABLE_WEBCAMS, false);
        _iAutoSequenceSec = prefs.getInt(KEY_AUTO_SEQUENCE_SEC, 10);
        _bDisableNetworkCheck = prefs.getBoolean(KEY_DISABLE_NETWORK_CHECK, false);
        _bDisableGoogleInApp = prefs.getBoolean(KEY_DISABLE_GOOGLE_INAPP, false);
        _strConnLossSound = prefs.getString(KEY_CONN_LOSS_SOUND, null);
        _strMotionDetectionSound = prefs.getString(KEY_MOTION_DETECTION_SOUND, DEFAULT_SOUND_VALUE);
        _bShowChangeLog = prefs.getBoolean(KEY_SHOW_CHANGE_LOG, true);
        // The default depends on the change log: with no lastChangeLogSeen stored the flag
        // defaults to true, otherwise to false.
        _bUseNewerQseeCode = prefs.getBoolean(KEY_USE_NEWER_QSEE_CODE, (_strLastChangeLogSeen == null));
        _bShowWidgetTimestamp = prefs.getBoolean(KEY_SHOW_WIDGET_TIMESTAMP, true);
        _bShowWidgetCameraName = prefs.getBoolean(KEY_SHOW_WIDGET_CAMERA_NAME, false);
        _bForceResetConnection = prefs.getBoolean(KEY_FORCE_RESET_CONNECTION, true);
        _bDisablePtzGestures = prefs.getBoolean(KEY_DISABLE_PTZ_GESTURES, false);
        _iBackgroundAudioMode = prefs.getInt(KEY_BACKGROUND_AUDIO_MODE, 0);
        _strLastRunVersion = prefs.getString(KEY_LAST_RUN_VERSION, null);
        // This flag is stored as the string "1" or "0", not as a boolean. When the key is absent
        // the default follows _strLastRunVersion: a stored last-run version gives "1" and so true,
        // a missing one gives "0" and so false. Any other stored text reads as false.
        String strValue = prefs.getString(KEY_ENABLE_PUBLIC_CAMS, null);
        if (strValue == null) {
            if (_strLastRunVersion != null) {
                strValue = "1";
            } else {
                strValue = "0";
            }
        }
        _bEnablePublicCams = StringUtils.equals(strValue, "1");
        // Same string encoding and lastRunVersion-based default as the public cams flag above.
        strValue = prefs.getString(KEY_ENABLE_PUBLIC_TL_CAMS, null);
        if (strValue == null) {
            if (_strLastRunVersion != null) {
                strValue = "1";
            } else {
                strValue = "0";
            }
        }
        _bEnablePublicTlCams = StringUtils.equals(strValue, "1");
        _bEnableWebServer = prefs.getBoolean(KEY_ENABLE_WEBSERVER, true);
        _strWebServerIp = prefs.getString(KEY_WEBSERVER_IP, "");
        // The default argument is evaluated on every load, even when the key exists. Until a port
        // is saved, each load takes whatever getRandomPort returns at that moment.
        _iWebServerPort = prefs.getInt(KEY_WEBSERVER_PORT, IpCamWebServerSingleton.getRandomPort());
        // Names and passwords are written through encodeVar, so each is decoded right after
        // reading. The "viewer" default also passes through decodeVar.
        _strWebServerViewerName = prefs.getString(KEY_WEBSERVER_VIEWER_NAME, "viewer");
        _strWebServerViewerName = EncodingUtils.decodeVar(_strWebServerViewerName);
        _strWebServerViewerPwd = prefs.getString(KEY_WEBSERVER_VIEWER_PWD, null);
        _strWebServerViewerPwd = EncodingUtils.decodeVar(_strWebServerViewerPwd);
        // No stored viewer password, so a six-digit one is made. Example: nextInt gives -42, abs
        // is 42, adding 100000 gives 100042 and the text "100042"; the +100000 keeps non-negative
        // results at six digits or more before substring(0,6) takes the leading six.
        if (_strWebServerViewerPwd == null) {
            _strWebServerViewerPwd = Integer.toString(Math.abs(new SecureRandom().nextInt())+100000);
            _strWebServerViewerPwd = _strWebServerViewerPwd.substring(0,6);
        }
        _strWebServerAdminName = prefs.getString(KEY_WEBSERVER_ADMIN_NAME, "admin");
        _strWebServerAdminName = EncodingUtils.decodeVar(_strWebServerAdminName);
        _strWebServerAdminPwd = prefs.getString(KEY_WEBSERVER_ADMIN_PWD, null);
        _strWebServerAdminPwd = EncodingUtils.decodeVar(_strWebServerAdminPwd);
        // Same six-digit generation as the viewer password. It only becomes permanent once
        // saveToSharedPreferences runs; until then every fresh load makes a new one.
        if (_strWebServerAdminPwd == null) {
            _strWebServerAdminPwd = Integer.toString(Math.abs(new SecureRandom().nextInt())+100000);
            _strWebServerAdminPwd = _strWebServerAdminPwd.substring(0,6);
        }
        _bWebServerUseSsl = prefs.getBoolean(KEY_WEBSERVER_USE_SSL, false);
        _bDetailViewAutoSequence = prefs.getBoolean(KEY_DETAIL_VIEW_AUTO_SEQUENCE, false);
        _bMatrixViewAutoSequence = prefs.getBoolean(KEY_MATRIX_VIEW_AUTO_SEQUENCE, false);
        _iMatrixNameFontSize = prefs.getInt(KEY_MATRIX_NAME_FONT_SIZE, -1);
        _bMatrixViewIgnoreAspectRatio = prefs.getBoolean(KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO, false);
        _iMatrixViewColumns = prefs.getInt(KEY_MATRIX_VIEW_COLUMNS, 0);
        // Same string form and lastRunVersion-based default as the public cam flags. toint falls
        // back to 1 when the stored text does not parse as an int.
        strValue = prefs.getString(KEY_DISABLE_NEWER_TLS11PLUS, null);
        if (strValue == null) {
            if (_strLastRunVersion != null) {
                strValue = "1";
            } else {
                strValue = "0";
            }
        }
        _iDisableNewerTls11Plus = StringUtils.toint(strValue, 1);
        _bAutostartGui = prefs.getBoolean(KEY_AUTOSTART_GUI, false);

        // Stored as the enum constant's name. Enum.valueOf throws IllegalArgumentException for a
        // name that matches no START_ACTIVITY constant, so renaming a constant breaks loading of
        // older stored values.
        String strStartActivity = prefs.getString(KEY_START_ACTIVITY, START_ACTIVITY.GALLERY_VIEW.toString());
        _startActivity = START_ACTIVITY.valueOf(strStartActivity);
    }

    /**
     * Returns the snapshot object itself, not a clone, so changes a caller makes to it show up in
     * later createFromSharedPreferences results. It is null before the first save in this process.
     */
    public static Settings getCachedSharedPreferences() {
        return g_lastSettings;
    }

    /**
     * When a snapshot exists it is cloned under the class lock and returned, and prefs is not read
     * at all. The null check happens outside the lock, but g_lastSettings is only ever replaced,
     * never set back to null, so the clone call does not see null. If cloning fails, control falls
     * through to a fresh load.
     */
    public static Settings createFromSharedPreferences(SharedPreferences prefs) {
        Settings output = null;
        if (g_lastSettings != null) {
            synchronized(Settings.class) {
                try {
                    output = (Settings) g_lastSettings.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                if (output != null) {
                    return output;
                }
            }
        }
        // A fresh load does not fill g_lastSettings. Repeated calls keep rereading prefs until
        // something saves.
        output = new Settings();
        output.loadFromSharedPreferences(prefs);

        return output;
    }

    /**
     * Reads raw prefs and not the snapshot. Both keys must be present; empty strings still count
     * as set up.
     */
    public static boolean isUsernamePasswordSetup(SharedPreferences prefs) {
        String strUsername = prefs.getString(KEY_USERNAME, null);
        String strPassword = prefs.getString(KEY_PASSWORD, null);
        return (strUsername != null && strPassword != null);
    }

    /**
     * Writes each field under its key, commits synchronously (the boolean result of commit is
     * ignored), then stores a clone as the new snapshot. The snapshot step matters:
     * createFromSharedPreferences returns that snapshot in place of reading prefs, so without it
     * callers would keep getting the settings from before this save.
     */
    public void saveToSharedPreferences(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_TYPE, _strType);
        editor.putString(KEY_URL, _strUrl);
        editor.putString(KEY_USERNAME, _strUsername);
        editor.putString(KEY_PASSWORD, _strPassword);
        editor.putString(KEY_PORTOVERRIDES, _strPortOverrides);

        editor.putInt(KEY_WIDGET_FREQ, _iWidgetFreq);
        editor.putInt(KEY_WIDGET_CELLULAR_FREQ, _iWidgetCellularFreq);
        editor.putInt(KEY_LAST_POSITION, _iLastPosition);
        editor.putString(KEY_LAST_SET_NAME, _strLastSetName);

        editor.putString(KEY_SNAPSHOT_DIR, _strSnapshotDir);
        editor.putString(KEY_EXPORT_PATHS, _strExportPaths);
        // Written as the enum name so the valueOf call in the loader can restore it.
        editor.putString(KEY_START_ACTIVITY, _startActivity.toString());
        editor.putBoolean(KEY_ENABLE_AUTO_SCREEN_ORIENTATION,
                _bEnableAutoScreenOrientation);
        editor.putBoolean(KEY_HIDE_PTZ_MESSAGES, _bHidePtzMessages);
        editor.putBoolean(KEY_AUTO_HIDE_CONTROLS, _bAutoHideControls);
        editor.putBoolean(KEY_AUTO_HIDE_CAMERA_INFO, _bAutoHideCameraInfo);
        editor.putBoolean(KEY_FORCE_FULL_BRIGHTNESS, _bForceFullBrightness);

        editor.putInt(KEY_USER_AGENT, _iUserAgent);
        editor.putString(KEY_TYPE_WEBCAM, _strTypeWebCam);
        editor.putString(KEY_URL_WEBCAM, _strUrlWebCam);

        editor.putString(KEY_LAST_CHANGE_LOG_SEEN, _strLastChangeLogSeen);
        editor.putInt(KEY_WIDGET_NAME_LOCATION, _iWidgetNameLocation);
        editor.putBoolean(KEY_RECORD_MODE, _bRecordMode);
        // Encoded here and decoded in the loader, where a value that decodes unchanged is dropped.
        editor.putString(KEY_APP_PASSWORD, EncodingUtils.encodeVar(_strAppPassword));
        editor.putInt(KEY_APP_PASSWORD_TIMEOUT_MILLIS, _iAppPasswordTimeoutMillis);
        editor.putBoolean(KEY_SHOW_STATUS_BAR_GALLERY, _bShowStatusBarGallery);
        editor.putBoolean(KEY_SHOW_STATUS_BAR_MATRIX, _bShowStatusBarMatrix);
        editor.putBoolean(KEY_SHOW_STATUS_BAR_DETAIL, _bShowStatusBarDetail);
        editor.putBoolean(KEY_WIDGET_ROAMING, _bWidgetRoaming);
        editor.putInt(KEY_CONNECT_TIMEOUT_SEC, _iConnectTimeoutSec);
        editor.putInt(KEY_DIM_DISPLAY_PERCENT, _iDimDisplayPercent);
        editor.putBoolean(KEY_ENABLE_WEBCAMS, _bEnableWebcams);
        editor.putInt(KEY_AUTO_SEQUENCE_SEC, _iAutoSequenceSec);
        editor.putBoolean(KEY_DISABLE_NETWORK_CHECK, _bDisableNetworkCheck);
        editor.putBoolean(KEY_DISABLE_GOOGLE_INAPP, _bDisableGoogleInApp);
        editor.putString(KEY_CONN_LOSS_SOUND, _strConnLossSound);
        editor.putString(KEY_MOTION_DETECTION_SOUND, _strMotionDetectionSound);
        editor.putBoolean(KEY_SHOW_CHANGE_LOG, _bShowChangeLog);
        editor.putBoolean(KEY_USE_NEWER_QSEE_CODE, _bUseNewerQseeCode);
        editor.putBoolean(KEY_SHOW_WIDGET_TIMESTAMP, _bShowWidgetTimestamp);
        editor.putBoolean(KEY_SHOW_WIDGET_CAMERA_NAME, _bShowWidgetCameraName);
        editor.putBoolean(KEY_FORCE_RESET_CONNECTION, _bForceResetConnection);
        editor.putBoolean(KEY_DISABLE_PTZ_GESTURES, _bDisablePtzGestures);
        editor.putInt(KEY_BACKGROUND_AUDIO_MODE, _iBackgroundAudioMode);
        editor.putString(KEY_LAST_RUN_VERSION, _strLastRunVersion);
        // These two flags go in as "1"/"0" strings because the loader reads them with getString.
        // Android's getString throws ClassCastException on a key stored as a boolean, so switching
        // to putBoolean would break loading.
        editor.putString(KEY_ENABLE_PUBLIC_CAMS, _bEnablePublicCams ? "1" : "0");
        editor.putString(KEY_ENABLE_PUBLIC_TL_CAMS, _bEnablePublicTlCams ? "1" : "0");
        editor.putBoolean(KEY_ENABLE_WEBSERVER, _bEnableWebServer);
        editor.putString(KEY_WEBSERVER_IP, _strWebServerIp);
        editor.putInt(KEY_WEBSERVER_PORT, _iWebServerPort);
        editor.putString(KEY_WEBSERVER_VIEWER_NAME, EncodingUtils.encodeVar(_strWebServerViewerName));
        editor.putString(KEY_WEBSERVER_VIEWER_PWD, EncodingUtils.encodeVar(_strWebServerViewerPwd));
        editor.putString(KEY_WEBSERVER_ADMIN_NAME, EncodingUtils.encodeVar(_strWebServerAdminName));
        editor.putString(KEY_WEBSERVER_ADMIN_PWD, EncodingUtils.encodeVar(_strWebServerAdminPwd));
        editor.putBoolean(KEY_WEBSERVER_USE_SSL, _bWebServerUseSsl);
        editor.putInt(KEY_MATRIX_NAME_FONT_SIZE, _iMatrixNameFontSize);
        editor.putBoolean(KEY_MATRIX_VIEW_IGNORE_ASPECT_RATIO, _bMatrixViewIgnoreAspectRatio);
        editor.putInt(KEY_MATRIX_VIEW_COLUMNS, _iMatrixViewColumns);
        // Stored as text for the same reason: the loader reads this key with getString and parses
        // it with toint.
        editor.putString(KEY_DISABLE_NEWER_TLS11PLUS, Integer.toString(_iDisableNewerTls11Plus));
        editor.putBoolean(KEY_AUTOSTART_GUI, _bAutostartGui);

        editor.putBoolean(KEY_DETAIL_VIEW_AUTO_SEQUENCE, _bDetailViewAutoSequence);
        editor.putBoolean(KEY_MATRIX_VIEW_AUTO_SEQUENCE, _bMatrixViewAutoSequence);

        editor.commit();

        // Uses the same class lock as createFromSharedPreferences, so a reader never clones the
        // snapshot while it is being replaced.
        synchronized(Settings.class) {
            try {
                g_lastSettings = (Settings)clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    public String getType() {
        return _strType;
    }

    public void setType(String value) {
        _strType = value;
    }

    public String getUrl() {
        return _strUrl;
    }

    public void setUrl(String value) {
        _strUrl = value;
    }

    public String getUsername() {
        return _strUsername;
    }

    public void setUsername(String value) {
        _strUsername = value;
    }

    public String getPassword() {
        return _strPassword;
    }

    public void setPassword(String value) {
        _strPassword = value;
    }

    public String getPortOverrides() {
        return _strPortOverrides;
    }

    public void setPortOverrides(String value) {
        _strPortOverrides = value;
    }

    public int getWidgetFreq() {
        return _iWidgetFreq;
    }

    public void setWidgetFreq(int value) {
        _iWidgetFreq = value;
    }

    public int getWidgetCellularFreq() {
        return _iWidgetCellularFreq;
    }

    public void setWidgetCellularFreq(int value) {
        _iWidgetCellularFreq = value;
    }

    public int getLastPosition() {
        return _iLastPosition;
    }

    /**
     * Negative positions are clamped, for example -3 is stored as 0, so the field never holds a
     * value below zero through this setter.
     */
    public void setLastPosition(int value) {
        if (value < 0) {
            value = 0;
        }
        _iLastPosition = value;
    }

    public String getLastSetName() {
        return _strLastSetName;
    }

    public void setLastSetName(String value) {
        _strLastSetName = value;
    }

    /**
     * A null stored directory falls back to the default under the internal files directory. That
     * default can itself be null when FragmentationUtils finds no internal files directory.
     */
    public String getSnapshotDir(Context ctx) {
        String output = _strSnapshotDir;
        if (output == null) {
            output = getDefaultSnapshotDir(ctx);
        }
        return output;
    }

    public void setSnapshotDir(String value) {
        _strSnapshotDir = value;
    }

    /**
     * Splits on the exact two-character separator ", " that setExportPaths writes. String.split
     * drops trailing empty pieces, and the length check drops any other empty ones. Only paths
     * naming an existing regular file are kept. Example: "a.xml, gone.xml, " with only a.xml on
     * disk gives [a.xml]; the load default "" gives an empty list.
     */
    public static List<String> getExportPaths(String strPaths) {
        List<String>output = new ArrayList<String>();
        String[] paths = strPaths.split(", ");
        for(String path:paths) {
            if ((path != null) && (path.length() > 0)) {
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    output.add(path);
                }
            }
        }
        return output;
    }

    public List<String> getExportPaths() {
        return getExportPaths(_strExportPaths);
    }

    /**
     * Every path, the last one included, is followed by ", ", which is the separator
     * getExportPaths splits on. An empty list gives "". A path that itself contains ", " would be
     * split into pieces when read back.
     */
    public void setExportPaths(List<String> exportPaths) {
        StringBuilder buf = new StringBuilder();
        for(String path:exportPaths) {
            buf.append(path).append(", ");
        }
        _strExportPaths = buf.toString();
    }

    public boolean getEnableAutoScreenOrientation() {
        return _bEnableAutoScreenOrientation;
    }

    public void setEnableAutoScreenOrientation(boolean value) {
        _bEnableAutoScreenOrientation = value;
    }

    public boolean getHidePtzMessages() {
        return _bHidePtzMessages;
    }

    public void setHidePtzMessages(boolean value) {
        _bHidePtzMessages = value;
    }

    public boolean getAutoHideControls() {
        return _bAutoHideControls;
    }

    public void setAutoHideControls(boolean value) {
        _bAutoHideControls = value;
    }

    public boolean getAutoHideCameraInfo() {
        return _bAutoHideCameraInfo;
    }

    public void setAutoHideCameraInfo(boolean value) {
        _bAutoHideCameraInfo = value;
    }

    public boolean getForceFullBrightness() {
        return _bForceFullBrightness;
    }

    public void setForceFullBrightness(boolean value) {
        _bForceFullBrightness = value;
    }

    public int getUserAgent() {
        return _iUserAgent;
    }

    public void setUserAgent(int value) {
        _iUserAgent = value;
    }

    public String getTypeWebCam() {
        return _strTypeWebCam;
    }

    public void setTypeWebCam(String value) {
        _strTypeWebCam = value;
    }

    public String getUrlWebCam() {
        return _strUrlWebCam;
    }

    public void setUrlWebCam(String value) {
        _strUrlWebCam = value;
    }

    public String getLastChangeLogSeen() {
        return _strLastChangeLogSeen;
    }

    public void setLastChangeLogSeen(String value) {
        _strLastChangeLogSeen = value;
    }

    public int getWidgetNameLocation() {
        return _iWidgetNameLocation;
    }

    public void setWidgetNameLocation(int value) {
        _iWidgetNameLocation = value;
    }

    /**
     * Records, once per version name, the time this version was first asked about. The key embeds
     * the version name, for example versionName "N" gives "installMillis_N"; a stored 0 or a
     * missing key counts as unset, so the current time is written with commit and returned. Later
     * calls for the same version return the stored time.
     */
    public static long getVersionInstallMillis(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(Settings.SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);

        final String strKey = "installMillis_" + Settings.getVersionNumber(ctx);
        long lInstallMillis = prefs.getLong(strKey, 0);
        if (lInstallMillis == 0) {
            lInstallMillis = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(strKey, lInstallMillis);
            editor.commit();
        }

        return lInstallMillis;
    }

    /**
     * Precedence: record mode wins with RECORD_VIEW, then a pending one-shot activity set through
     * setTempLastActivity, then the saved choice. The one-shot value is static and is cleared when
     * read. Example: after setTempLastActivity(MATRIX_VIEW), the first call returns MATRIX_VIEW
     * and the next returns _startActivity.
     */
    public START_ACTIVITY getStartActivity() {
        START_ACTIVITY activity = null;
        if (_bRecordMode) {
            activity = START_ACTIVITY.RECORD_VIEW;
        } else if (_tempLastActivity != null) {
            activity = _tempLastActivity;
            _tempLastActivity = null;
        } else {
            activity = _startActivity;
        }
        return activity;
    }

    /**
     * RECORD_VIEW is ignored here because getStartActivity derives it from _bRecordMode; other
     * values replace the saved start activity.
     */
    public void setStartActivity(START_ACTIVITY value) {
        if (value != START_ACTIVITY.RECORD_VIEW) {
            _startActivity = value;
        }
    }

    public boolean getRecordMode() {
        return _bRecordMode;
    }

    public void setRecordMode(boolean value) {
        _bRecordMode = value;
    }

    public String getAppPassword() {
        return _strAppPassword;
    }

    /**
     * Surrounding whitespace is trimmed, so "  abc " is stored as "abc". An all-blank input
     * becomes "" rather than null.
     */
    public void setAppPassword(String value) {
        if (value != null) {
            value = value.trim();
        }
        _strAppPassword = value;
    }

    public int getAppPasswordTimeoutMillis() {
        return _iAppPasswordTimeoutMillis;
    }

    public void setAppPasswordTimeoutMillis(int value) {
        _iAppPasswordTimeoutMillis = value;
    }

    public boolean getShowStatusBarGallery() {
        return _bShowStatusBarGallery;
    }

    public void setShowStatusBarGallery(boolean value) {
        _bShowStatusBarGallery = value;
    }

    public boolean getShowStatusBarMatrix() {
        return _bShowStatusBarMatrix;
    }

    public void setShowStatusBarMatrix(boolean value) {
        _bShowStatusBarMatrix = value;
    }

    public boolean getShowStatusBarDetail() {
        return _bShowStatusBarDetail;
    }

    public void setShowStatusBarDetail(boolean value) {
        _bShowStatusBarDetail = value;
    }

    public boolean getWidgetRoaming() {
        return _bWidgetRoaming;
    }

    public void setWidgetRoaming(boolean value) {
        _bWidgetRoaming = value;
    }

    public int getConnectTimeoutSec() {
        return _iConnectTimeoutSec;
    }

    public void setConnectTimeoutSec(int value) {
        _iConnectTimeoutSec = value;
    }

    public int getDimDisplayPercent() {
        return _iDimDisplayPercent;
    }

    public void setDimDisplayPercent(int value) {
        _iDimDisplayPercent = value;
    }

    public boolean getEnableWebcams() {
        return _bEnableWebcams;
    }

    public void setEnableWebcams(boolean value) {
        _bEnableWebcams = value;
    }

    public int getAutoSequenceSec() {
        return _iAutoSequenceSec;
    }

    public void setAutoSequenceSec(int value) {
        _iAutoSequenceSec = value;
    }

    public boolean getDisableNetworkCheck() {
        return _bDisableNetworkCheck;
    }

    public void setDisableNetworkCheck(boolean value) {
        _bDisableNetworkCheck = value;
    }

    public boolean getDisableGoogleInApp() {
        return _bDisableGoogleInApp;
    }

    public void setDisableGoogleInApp(boolean value) {
        _bDisableGoogleInApp = value;
    }

    /**
     * Maps the system notification-sound URI string to the sentinel first, then swaps the sentinel
     * for the actual default notification URI from SoundUtils, or null when there is none. Any
     * other value, null and "" included, is returned unchanged.
     */
    static String getSoundWithDefaultCheck(String strSound, Context appContext) {
        if ("content://settings/system/notification_sound".equals(strSound)) {
            strSound = DEFAULT_SOUND_VALUE;
        }
        if (DEFAULT_SOUND_VALUE.equals(strSound)) {
            strSound = null;
            Uri uriDefault = SoundUtils.getDefaultNotificationSound(appContext);
            if (uriDefault != null) {
                strSound = uriDefault.toString();
            }
        }
        return strSound;
    }

    public String getConnLossSound(Context appContext) {
        String output = getSoundWithDefaultCheck(_strConnLossSound, appContext);
        return output;
    }

    /**
     * Null is stored as "" so the field holds a value that passes through getSoundWithDefaultCheck
     * unchanged instead of being null.
     */
    public void setConnLossSound(String value) {
        if (value == null) value = "";
        _strConnLossSound = value;
    }

    public String getMotionDetectionSound(Context appContext) {
        String output = getSoundWithDefaultCheck(_strMotionDetectionSound, appContext);
        return output;
    }

    /**
     * Same null-to-"" rule as the connection-loss sound. The loader's default for this field is
     * the sentinel, while the connection-loss sound defaults to null.
     */
    public void setMotionDetectionSound(String value) {
        if (value == null) value = "";
        _strMotionDetectionSound = value;
    }

    public boolean getShowChangeLog() {
        return _bShowChangeLog;
    }

    public void setShowChangeLog(boolean value) {
        _bShowChangeLog = value;
    }

    public boolean getUseNewerQseeCode() {
        return _bUseNewerQseeCode;
    }

    public void setUseNewerQseeCode(boolean value) {
        _bUseNewerQseeCode = value;
    }

    public boolean getShowWidgetTimestamp() {
        return _bShowWidgetTimestamp;
    }

    public void setShowWidgetTimestamp(boolean value) {
        _bShowWidgetTimestamp = value;
    }

    public boolean getShowWidgetCameraName() {
        return _bShowWidgetCameraName;
    }

    public void setShowWidgetCameraName(boolean value) {
        _bShowWidgetCameraName = value;
    }

    public boolean getForceResetConnection() {
        return _bForceResetConnection;
    }

    public void setForceResetConnection(boolean value) {
        _bForceResetConnection = value;
    }

    public boolean getDisablePtzGestures() {
        return _bDisablePtzGestures;
    }

    public void setDisablePtzGestures(boolean value) {
        _bDisablePtzGestures = value;
    }

    public int getBackgroundAudioMode() {
        return _iBackgroundAudioMode;
    }

    public void setBackgroundAudioMode(int value) {
        _iBackgroundAudioMode = value;
    }

    public String getLastRunVersion() {
        return _strLastRunVersion;
    }

    public void setLastRunVersion(String value) {
        _strLastRunVersion = value;
    }

    public boolean getEnablePublicCams() {
        return _bEnablePublicCams;
    }

    public void setEnablePublicCams(boolean value) {
        _bEnablePublicCams = value;
    }

    public boolean getEnablePublicTlCams() {
        return _bEnablePublicTlCams;
    }

    public void setEnablePublicTlCams(boolean value) {
        _bEnablePublicTlCams = value;
    }

    public boolean getEnableWebServer() {
        return _bEnableWebServer;
    }

    public void setEnableWebServer(boolean value) {
        _bEnableWebServer = value;
    }

    public void setWebServerIp(String value) {
        _strWebServerIp = value;
    }

    public String getWebServerIp() {
        return _strWebServerIp;
    }

    public void setWebServerPort(int value) {
        _iWebServerPort = value;
    }

    public int getWebServerPort() {
        return _iWebServerPort;
    }

    public String getWebServerViewerName() {
        return _strWebServerViewerName;
    }

    public void setWebServerViewerName(String value) {
        _strWebServerViewerName = value;
    }

    public String getWebServerViewerPwd() {
        return _strWebServerViewerPwd;
    }

    public void setWebServerViewerPwd(String value) {
        _strWebServerViewerPwd = value;
    }

    public String getWebServerAdminName() {
        return _strWebServerAdminName;
    }

    public void setWebServerAdminName(String value) {
        _strWebServerAdminName = value;
    }

    public String getWebServerAdminPwd() {
        return _strWebServerAdminPwd;
    }

    public void setWebServerAdminPwd(String value) {
        _strWebServerAdminPwd = value;
    }

    public boolean getWebServerUseSsl() {
        return _bWebServerUseSsl;
    }

    public void setWebServerUseSsl(boolean value) {
        _bWebServerUseSsl = value;
    }

    public int getMatrixNameFontSize() {
        return _iMatrixNameFontSize;
    }

    public void setMatrixNameFontSize(int value) {
        _iMatrixNameFontSize = value;
    }

    public boolean getMatrixViewIgnoreAspectRatio() {
        return _bMatrixViewIgnoreAspectRatio;
    }

    public void setMatrixViewIgnoreAspectRatio(boolean value) {
        _bMatrixViewIgnoreAspectRatio = value;
    }

    public int getMatrixViewColumns() {
        return _iMatrixViewColumns;
    }

    public void setMatrixViewColumns(int value) {
        _iMatrixViewColumns = value;
    }

    public int getDisableNewerTls11Plus() {
        return _iDisableNewerTls11Plus;
    }

    public void setDisableNewerTls11Plus(int value) {
        _iDisableNewerTls11Plus = value;
    }

    public boolean getAutostartGui() {
        return _bAutostartGui;
    }

    public void setAutostartGui(boolean value) {
        _bAutostartGui = value;
    }

    public boolean getDetailViewAutoSequence() {
        return _bDetailViewAutoSequence;
    }

    public void setDetailViewAutoSequence(boolean value) {
        _bDetailViewAutoSequence = value;
    }

    public boolean getMatrixViewAutoSequence() {
        return _bMatrixViewAutoSequence;
    }

    public void setMatrixViewAutoSequence(boolean value) {
        _bMatrixViewAutoSequence = value;
    }

    /**
     * Appends one element in the form <key>value</key> followed by CRLF. A null string writes
     * nothing, so getXmlFragment later finds no element and the loader keeps its current value.
     * The value is written as given.
     */
    public static void appendXmlFragment(StringBuilder buf, String key, String value) {
        if (value != null) {
            buf.append("<").append(key).append(">").append(value).
                    append("</").append(key).append(">\r\n");
        }
    }

    /**
     * The int, boolean and float overloads always write an element; the boolean one writes "true"
     * or "false", which the loader parses with StringUtils.toboolean.
     */
    public static void appendXmlFragment(StringBuilder buf, String key, int value) {
        buf.append("<").append(key).append(">").append(value).
                append("</").append(key).append(">\r\n");
    }

    public static void appendXmlFragment(StringBuilder buf, String key, boolean value) {
        buf.append("<").append(key).append(">").append(value).
                append("</").append(key).append(">\r\n");
    }

    public static void appendXmlFragment(StringBuilder buf, String key, float value) {
        buf.append("<").append(key).append(">").append(value).
                append("</").append(key).append(">\r\n");
    }

    /**
     * Builds the portable subset of settings inside an <appsettings> root. Camera type, URL,
     * credentials, app password, start activity, last position and version fields are left out.
     * Element names must match those read in loadTransferrableSettingsFromXml exactly, including
     * "WebServerUserSsl", or a value will not come back on import.
     */
    public String saveTransferrableSettingsToXml() {
        final StringBuilder buf = new StringBuilder();

        buf.append("<appsettings>\r\n");

        appendXmlFragment(buf, "widgetFreq", _iWidgetFreq);
        appendXmlFragment(buf, "widgetCellularFreq", _iWidgetCellularFreq);
        appendXmlFragment(buf, "snapshotDir", _strSnapshotDir);
        appendXmlFragment(buf, "exportPaths", _strExportPaths);
        appendXmlFragment(buf, "enableAutoScreenOrientation", _bEnableAutoScreenOrientation);
        appendXmlFragment(buf, "hidePtzMessages", _bHidePtzMessages);
        appendXmlFragment(buf, "autoHideControls", _bAutoHideControls);
        appendXmlFragment(buf, "autoHideCameraInfo", _bAutoHideCameraInfo);
        appendXmlFragment(buf, "forceFullBrightness", _bForceFullBrightness);
        appendXmlFragment(buf, "userAgent", _iUserAgent);
        appendXmlFragment(buf, "widgetNameLocation", _iWidgetNameLocation);
        appendXmlFragment(buf, "appPasswordTimeoutMillis", _iAppPasswordTimeoutMillis);
        appendXmlFragment(buf, "showStatusBarGallery", _bShowStatusBarGallery);
        appendXmlFragment(buf, "showStatusBarMatrix", _bShowStatusBarMatrix);
        appendXmlFragment(buf, "showStatusBarDetail", _bShowStatusBarDetail);
        appendXmlFragment(buf, "widgetRoaming", _bWidgetRoaming);
        appendXmlFragment(buf, "connectTimeoutSec", _iConnectTimeoutSec);
        appendXmlFragment(buf, "dimDisplayPercent", _iDimDisplayPercent);
        appendXmlFragment(buf, "autoSequenceSec", _iAutoSequenceSec);
        appendXmlFragment(buf, "disableNetworkCheck", _bDisableNetworkCheck);
        appendXmlFragment(buf, "connLossSound", _strConnLossSound);
        appendXmlFragment(buf, "motionDetectionSound", _strMotionDetectionSound);
        appendXmlFragment(buf, "useNewerQseeCode", _bUseNewerQseeCode);
        appendXmlFragment(buf, "showWidgetTimestamp", _bShowWidgetTimestamp);
        appendXmlFragment(buf, "forceResetConnection", _bForceResetConnection);
        appendXmlFragment(buf, "disablePtzGestures", _bDisablePtzGestures);
        appendXmlFragment(buf, "enablePublicCams", _bEnablePublicCams);
        appendXmlFragment(buf, "enablePublicTlCams", _bEnablePublicTlCams);
        appendXmlFragment(buf, "enableWebServer", _bEnableWebServer);
        appendXmlFragment(buf, "WebServerIp", _strWebServerIp);
        appendXmlFragment(buf, "WebServerPort", _iWebServerPort);
        // Web server names and passwords are exported in encodeVar form, and the loader decodes
        // them after reading.
        appendXmlFragment(buf, "WebServerViewerName", EncodingUtils.encodeVar(_strWebServerViewerName));
        appendXmlFragment(buf, "WebServerViewerPwd", EncodingUtils.encodeVar(_strWebServerViewerPwd));
        appendXmlFragment(buf, "WebServerAdminName", EncodingUtils.encodeVar(_strWebServerAdminName));
        appendXmlFragment(buf, "WebServerAdminPwd", EncodingUtils.encodeVar(_strWebServerAdminPwd));
        appendXmlFragment(buf, "WebServerUserSsl", _bWebServerUseSsl);
        appendXmlFragment(buf, "matrixNameFontSize", _iMatrixNameFontSize);
        appendXmlFragment(buf, "matrixIgnoreAspectRatio", _bMatrixViewIgnoreAspectRatio);
        appendXmlFragment(buf, "matrixViewColumns", _iMatrixViewColumns);
        // Converted to a string explicitly, so the String overload writes it, matching the text
        // form used in prefs.
        appendXmlFragment(buf, "disableNewTlsPlus", Integer.toString(_iDisableNewerTls11Plus));
        appendXmlFragment(buf, "autostartGui", _bAutostartGui);
        buf.append("</appsettings>\r\n");

        return buf.toString();
    }

    //return true if could write file. (file may not have been written if return false)
    public boolean saveTransferrableSettingsToSdcard(Context ctx) {
        // The directory is not created here, so false is returned whenever it is missing or not
        // writable; true reflects the result reported by writeToFileNoEx.
        boolean output = false;

        //the settings directory is not created here; only write if it already exists and is writable
        File fDir = new File(getDefaultSettingsDir(ctx));
        if (fDir.exists() && fDir.canWrite()) {
            // The fixed name "appsettings-b.xml" is the same one
            // loadTransferrableSettingsFromSdcard builds, so changing it on one side breaks the
            // round trip.
            final String strFilepath = getDefaultSettingsDir(ctx) + "/appsettings-"
                    + "b" + ".xml";
            final String strXml = saveTransferrableSettingsToXml();
            output = SdCardUtils.writeToFileNoEx(strFilepath,strXml);
        }

        return output;
    }

    /**
     * Extracts the text between the opening and closing tags for key through
     * StringUtils.getValueBetween. The literal text "null" is turned into null so that callers
     * fall back to their current value.
     */
    public static String getXmlFragment(String strXml, String key) {
        final String strBefore = "<"+key+">";
        final String strAfter = "</"+key+">";
        String output = StringUtils.getValueBetween(strXml, strBefore, strAfter);
        if ("null".equals(output)) output = null;
        return output;
    }

    /**
     * Applies an imported XML string field by field, each falling back to the current value when
     * its element is missing or does not parse. Example: a file with only widgetFreq 60 changes
     * _iWidgetFreq to 60 and leaves every other field as it was. Only this object changes; nothing
     * is persisted.
     */
    public void loadTransferrableSettingsFromXml(String strXml) {
        _iWidgetFreq = StringUtils.toint(getXmlFragment(strXml, "widgetFreq"), _iWidgetFreq);
        _iWidgetCellularFreq = StringUtils.toint(getXmlFragment(strXml, "widgetCellularFreq"), _iWidgetCellularFreq);
        String strValue = StringUtils.toString(getXmlFragment(strXml, "snapshotDir"), null);
        // An imported snapshot directory is taken only if it exists and is writable on this
        // device, so a path from another device is ignored.
        if (strValue != null) {
            File f = new File(strValue);
            if (f.exists() && f.canWrite()) {
                _strSnapshotDir = strValue;
            }
        }
        strValue = StringUtils.toString(getXmlFragment(strXml, "exportPaths"), null);
        // Export paths are filtered twice: getExportPaths keeps existing regular files, then only
        // readable ones are kept before they are joined back with setExportPaths.
        if (strValue != null) {
            List<String> listPaths = getExportPaths(strValue);
            ArrayList<String> filteredPaths = new ArrayList<String>();
            for(String path:listPaths) {
                File f = new File(path);
                if (f.exists() && f.canRead()) {
                    filteredPaths.add(path);
                }
            }
            setExportPaths(filteredPaths);
        }
        _bEnableAutoScreenOrientation = StringUtils.toboolean(getXmlFragment(strXml, "enableAutoScreenOrientation"), _bEnableAutoScreenOrientation);
        _bHidePtzMessages = StringUtils.toboolean(getXmlFragment(strXml, "hidePtzMessages"), _bHidePtzMessages);
        _bAutoHideControls = StringUtils.toboolean(getXmlFragment(strXml, "autoHideControls"), _bAutoHideControls);
        _bAutoHideCameraInfo = StringUtils.toboolean(getXmlFragment(strXml, "autoHideCameraInfo"), _bAutoHideCameraInfo);
        _bForceFullBrightness = StringUtils.toboolean(getXmlFragment(strXml, "forceFullBrightness"), _bForceFullBrightness);
        _iUserAgent = StringUtils.toint(getXmlFragment(strXml, "userAgent"), _iUserAgent);
        _iWidgetNameLocation = StringUtils.toint(getXmlFragment(strXml, "widgetNameLocation"), _iWidgetNameLocation);
        _iAppPasswordTimeoutMillis = StringUtils.toint(getXmlFragment(strXml, "appPasswordTimeoutMillis"), _iAppPasswordTimeoutMillis);
        _bShowStatusBarGallery = StringUtils.toboolean(getXmlFragment(strXml, "showStatusBarGallery"), _bShowStatusBarGallery);
        _bShowStatusBarMatrix = StringUtils.toboolean(getXmlFragment(strXml, "showStatusBarMatrix"), _bShowStatusBarMatrix);
        _bShowStatusBarDetail = StringUtils.toboolean(getXmlFragment(strXml, "showStatusBarDetail"), _bShowStatusBarDetail);
        _bWidgetRoaming = StringUtils.toboolean(getXmlFragment(strXml, "widgetRoaming"), _bWidgetRoaming);
        _iConnectTimeoutSec = StringUtils.toint(getXmlFragment(strXml, "connectTimeoutSec"), _iConnectTimeoutSec);
        _iDimDisplayPercent = StringUtils.toint(getXmlFragment(strXml, "dimDisplayPercent"), _iDimDisplayPercent);
        _iAutoSequenceSec = StringUtils.toint(getXmlFragment(strXml, "autoSequenceSec"), _iAutoSequenceSec);
        _bDisableNetworkCheck = StringUtils.toboolean(getXmlFragment(strXml, "disableNetworkCheck"), _bDisableNetworkCheck);
        _strConnLossSound = StringUtils.toString(getXmlFragment(strXml, "connLossSound"), _strConnLossSound);
        _strMotionDetectionSound = StringUtils.toString(getXmlFragment(strXml, "motionDetectionSound"), _strMotionDetectionSound);
        _bShowChangeLog = StringUtils.toboolean(getXmlFragment(strXml, "showChangeLog"), _bShowChangeLog);
        _bUseNewerQseeCode = StringUtils.toboolean(getXmlFragment(strXml, "useNewerQseeCode"), _bUseNewerQseeCode);
        _bShowWidgetTimestamp = StringUtils.toboolean(getXmlFragment(strXml, "showWidgetTimestamp"), _bShowWidgetTimestamp);
        _bForceResetConnection = StringUtils.toboolean(getXmlFragment(strXml, "forceResetConnection"), _bForceResetConnection);
        _bDisablePtzGestures = StringUtils.toboolean(getXmlFragment(strXml, "disablePtzGestures"), _bDisablePtzGestures);
        _bEnablePublicCams = StringUtils.toboolean(getXmlFragment(strXml, "enablePublicCams"), _bEnablePublicCams);
        _bEnablePublicTlCams = StringUtils.toboolean(getXmlFragment(strXml, "enablePublicTlCams"), _bEnablePublicTlCams);
        _bEnableWebServer = StringUtils.toboolean(getXmlFragment(strXml, "enableWebServer"), _bEnableWebServer);
        _strWebServerIp = StringUtils.toString(getXmlFragment(strXml, "WebServerIp"), _strWebServerIp);
        _iWebServerPort  = StringUtils.toint(getXmlFragment(strXml, "WebServerPort"), _iWebServerPort);
        // Names and passwords are stored in encodeVar form in the file, so each is passed through
        // decodeVar after it is read.
        _strWebServerViewerName = StringUtils.toString(getXmlFragment(strXml, "WebServerViewerName"), _strWebServerViewerName);
        _strWebServerViewerName = EncodingUtils.decodeVar(_strWebServerViewerName);
        _strWebServerViewerPwd = StringUtils.toString(getXmlFragment(strXml, "WebServerViewerPwd"), _strWebServerViewerPwd);
        _strWebServerViewerPwd = EncodingUtils.decodeVar(_strWebServerViewerPwd);
        _strWebServerAdminName = StringUtils.toString(getXmlFragment(strXml, "WebServerAdminName"), _strWebServerAdminName);
        _strWebServerAdminName = EncodingUtils.decodeVar(_strWebServerAdminName);
        _strWebServerAdminPwd = StringUtils.toString(getXmlFragment(strXml, "WebServerAdminPwd"), _strWebServerAdminPwd);
        _strWebServerAdminPwd = EncodingUtils.decodeVar(_strWebServerAdminPwd);
        _bWebServerUseSsl = StringUtils.toboolean(getXmlFragment(strXml, "WebServerUserSsl"), _bWebServerUseSsl);

        _iMatrixNameFontSize = StringUtils.toint(getXmlFragment(strXml, "matrixNameFontSize"), _iMatrixNameFontSize);
        _bMatrixViewIgnoreAspectRatio = StringUtils.toboolean(getXmlFragment(strXml, "matrixIgnoreAspectRatio"), _bMatrixViewIgnoreAspectRatio);
        _iMatrixViewColumns= StringUtils.toint(getXmlFragment(strXml, "matrixViewColumns"), _iMatrixViewColumns);
        _iDisableNewerTls11Plus= StringUtils.toint(getXmlFragment(strXml, "disableNewTlsPlus"), _iDisableNewerTls11Plus);
        _bAutostartGui = StringUtils.toboolean(getXmlFragment(strXml, "autostartGui"), _bAutostartGui);
    }

    /**
     * Returns true when the fixed settings file exists and its text could be read, after applying
     * it to this object. Saving to prefs takes a separate saveToSharedPreferences call.
     */
    public boolean loadTransferrableSettingsFromSdcard(Context ctx) {
        boolean output = false;

        final String strFilepath = getDefaultSettingsDir(ctx) + "/appsettings-"
                + "b" + ".xml";
        File fXml = new File(strFilepath);
        if (fXml.exists()) {
            final String strXml = SdCardUtils.readFromFileNoEx(strFilepath);
            if (strXml != null) {
                loadTransferrableSettingsFromXml(strXml);
                output = true;
            }
        }

        return output;
    }

    /**
     * Computed once and cached in a static field. When FragmentationUtils returns no internal
     * files directory, null is returned and the lookup is tried again on the next call.
     */
    public static final String getDefaultSettingsDir(Context ctx) {
        if (_strDefaultSettingsDir != null)
            return _strDefaultSettingsDir;

        File path = FragmentationUtils.getInternalFilesDir(ctx);
        if (path != null) {
            _strDefaultSettingsDir = path.getAbsolutePath() + "/IpCamViewer";
        }

        return _strDefaultSettingsDir;
    }

    /**
     * Same lazy static caching as the settings directory; snapshots go in a "snapshots" subfolder
     * beneath it.
     */
    public final static String getDefaultSnapshotDir(Context ctx) {
        if (_strDefaultSnapshotDir != null)
            return _strDefaultSnapshotDir;

        File path = FragmentationUtils.getInternalFilesDir(ctx);
        if (path != null) {
            _strDefaultSnapshotDir = path.getAbsolutePath() + "/IpCamViewer/snapshots";
        }

        return _strDefaultSnapshotDir;
    }

    /**
     * Constant names are persisted through toString and restored with valueOf, so renaming or
     * removing one breaks stored preferences that hold the old name.
     */
    public enum START_ACTIVITY {
        GALLERY_VIEW,
        MATRIX_VIEW,
        RECORD_VIEW,
        BACKGROUND_AUDIO_VIEW,
    }

    /**
     * True when Build.MODEL begins with "AFT"; StringUtils.startsWith decides the null case.
     */
    public static boolean isFireTv() {
        boolean output = StringUtils.startsWith(Build.MODEL, "AFT");
        return output;
    }

    /**
     * One-shot override read and cleared by getStartActivity. Being static, it is shared by every
     * Settings instance.
     */
    static START_ACTIVITY _tempLastActivity;
    public static void setTempLastActivity(START_ACTIVITY lastActivity) {
        _tempLastActivity = lastActivity;
    }

    /**
     * Returns the package's versionCode, or -1 when the package lookup fails.
     */
    public static int getVersionCode(Context activity) {
        int version = -1;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found", e);
        }
        return version;
    }

    /**
     * Returns the package's versionName, or UNKNOWN_VERSION when the package lookup fails.
     */
    public static String getVersionNumber(Context activity) {
        String version = UNKNOWN_VERSION;
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found", e);
        }
        return version;
    }

    /**
     * Tri-state caches: null means not yet computed, and after the first computation the stored
     * answer is returned without repeating the work.
     */
    static Boolean g_ll;
    static Boolean g_isAm;

    /**
     * Looks up by reflection a PackageManager method that takes one String argument, using a name
     * decoded at run time from strMethod, and invokes it with this app's package name. Any
     * exception, including a missing method, is logged and gives null.
     */
    public static String getInstaller(Context context) {
        String output = null;
        try {
            Class<?> clsPackageManager = PackageManager.class;
            final String strMethod = "_EncodedAAsBPR0DEw8ZGBYCNw8WHxIXAiAUGRY=";
            final String strMethod2 = EncodingUtils.decodeVar(strMethod);
            Method methodGetInstallerPackageName = clsPackageManager.getMethod(strMethod2, new Class[] {String.class});
            if (methodGetInstallerPackageName != null) {
                Object objResult = methodGetInstallerPackageName.invoke(context.getPackageManager(), context.getPackageName());
                output = (String) objResult;
            }
        } catch (Exception e) {
            Log.e(TAG, "InstallerPackageName name not found", e);
        }

        return output;
    }

    /**
     * Computed once: true only when getPackageInfo finds the package whose name is decoded from
     * the Base64 constant. NameNotFoundException leaves the cached false.
     */
    public static boolean ll(Context context) {
        if (g_ll == null) {
            g_ll = false;
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(new java.lang.String(EncodingUtils.base64Decode("Y29tLnJjcmVhdGlvbnMuZHNjYWxhcm1tb25pdG9ycGFpZA==")), 0);
                if (pi != null) {
                    g_ll = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return g_ll;
    }

    /**
     * Starts as true. With no installer reported it becomes false unless Build.VERSION.RELEASE is
     * null or begins with "1."; with an installer reported it becomes false unless it equals one
     * of the two decoded names. The result is cached in g_isAm.
     */
    public static boolean isAm(Context context) {
        if (g_isAm == null) {
            g_isAm = true;
            String strIns = getInstaller(context);
            if (strIns == null) {
                if (Build.VERSION.RELEASE != null &&
                        (!Build.VERSION.RELEASE.startsWith("1."))) {
                    g_isAm = false;
                }
            } else {
                final String strEncodedIns = "_.-*XnP8BZOwE9FiU1Nwk8XWw7NgoiVys+dgg1XSY4OQ07";
                final String strEncodedIns2 = "_.-*2LU56UUSM4G1c7Vj46XFJ7RCk7UV87VQ==";
                final String strExpectedIns = EncodingUtils.decodeVar(strEncodedIns);
                final String strExpectedIns2 = EncodingUtils.decodeVar(strEncodedIns2);
                if ((!StringUtils.equals(strIns, strExpectedIns)) &&
                        (!StringUtils.equals(strIns, strExpectedIns2))) {
                    g_isAm = false;
                }
            }
        }

        return g_isAm;
    }

    /**
     * Returns true when the MD5 hex of any signing certificate of this package equals the decoded
     * expected string. Any exception, including a failed lookup, gives false.
     */
    public static boolean isSbAz(Context context) {
        boolean output = false;
        try {
            //compare the md5 of the app signatures against the expected one
            Signature[] sigs = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if ((sigs != null) && (sigs.length > 0)) {
                final String strExpectedMd5 = EncodingUtils.decodeVar("_.-*G1PO5XfgZgfHNpdQETeQ1ucQkWfgwecnUReQxtBgRkdgBgdAA=");
                for(int i = 0; i < sigs.length; i++) {
                    String strMd5 = EncodingUtils.md5EncodeHex(sigs[i].toByteArray());
                    if (strExpectedMd5.equals(strMd5)) {
                        output = true;
                        break;
                    }
                }
            }
        } catch (Exception exVerify) {
            output = false;
        }
        return output;
    }

    /**
     * Uses a separate preferences file named after the class and the key "azdeter". A stored
     * positive value answers true immediately; otherwise the answer is computed from the installer
     * or, with no installer, from isAm, the signature check and whether either decoded package is
     * installed.
     */
    public static boolean isAz(Context context) {
        if (g_isAz == null) {
            String strAzdeter = "azdeter";

            SharedPreferences prefs = context.getSharedPreferences(Settings.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            int iLast = prefs.getInt(strAzdeter, -1);

            // Only values above zero short-cut; -1 (absent) and 0 lead to a fresh computation.
            if (iLast > 0) {
                g_isAz = (iLast > 0);
                g_isAzRetrieved = true;
            } else {
                g_isAz = false;
                boolean bSaveToPreferences = false;

                final String strEncodedIns = "_EncodedBAEYWhIdBhQaGl0GAgAQDhoR";
                final String strEncodedIns2 = "_.-*58YcIEVlc0TSgoVEI2DWcoZlA2E2ckW1wrDCAh";
                final String strExpectedIns = EncodingUtils.decodeVar(strEncodedIns);
                final String strExpectedIns2 = EncodingUtils.decodeVar(strEncodedIns2);
                String strIns = getInstaller(context);
                if ((StringUtils.equals(strIns, strExpectedIns)) ||
                        (StringUtils.equals(strIns, strExpectedIns2))) {
                    g_isAz = true;
                    bSaveToPreferences = true;
                } else if (strIns == null) {
                    if (!isAm(context)) {
                        //verify the app signature
                        if (Settings.isSbAz(context)) {
                            PackageManager pm = context.getPackageManager();

                            try {
                                PackageInfo pi = pm.getPackageInfo(strExpectedIns, 0);
                                if (pi != null) {
                                    g_isAz = true;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            if (!g_isAz) {
                                try {
                                    PackageInfo pi = pm.getPackageInfo(strExpectedIns2, 0);
                                    if (pi != null) {
                                        g_isAz = true;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                            }
                        }
                    }
                }

                // Only the installer-match path sets the save flag, and there g_isAz is true, so
                // the stored value is 1. Answers from the no-installer path are kept only in
                // memory and recomputed in a new process.
                if (bSaveToPreferences) {
                    //save for next time
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(strAzdeter, !g_isAz ? 0 : 1);
                    editor.commit();
                }
            }
        }
        return g_isAz;
    }

    /**
     * True only when g_isAz came from the stored preference rather than a fresh computation.
     */
    public static boolean g_isAzRetrieved;
    static Boolean g_isAz;
    /**
     * Lazily filled caches for the default directories; they stay null until FragmentationUtils
     * returns a directory.
     */
    static String _strDefaultSnapshotDir = null;
    static String _strDefaultSettingsDir = null;
}
