package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers that drivers and the viewer share: camera-instance parsing, stream boundaries, preset
 * names read from camera web pages, image options and null-safe teardown.
 */
public class CameraUtils {

	static final String TAG = "CameraUtils";

	/**
	 * The preset dialog offers presets 1 to 20; drivers index the names with iPreset - 1.
	 */
	public static final int MAX_PRESETS = 20;

	/**
	 * The camera page that lists the preset names (the path is in the constant's name).
	 */
	public enum PRESETNAMES_TYPE {
		LEFTMAIN_HTML("/leftmain.html"),
		LEFTMAIN_PZ_VSPX("/leftmain_pz.vspx"),
		LEFTMAIN_VSPX("/leftmain.vspx"),
		LIVEVIEW_CGI_XML("/liveview.cgi"),
		MAIN_HTML("/main.html"),
		PTZ_DLINK_JS("/ptz_dlink.js"),
		PUBINFO_CGI("/cgi-bin/pubinfo.cgi");

		final String _strPath;

		PRESETNAMES_TYPE(String strPath) {
			_strPath = strPath;
		}
	}

	/**
	 * The camera parameter that holds the name of one preset.
	 */
	public enum PRESETNAME_TYPE {
		CAMCTRL_C0_PRESET
	}

	static final Pattern PATTERN_SELECT = Pattern.compile("<select[^>]*preset[^>]*>(.*?)</select>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static final Pattern PATTERN_OPTION = Pattern.compile("<option[^>]*>([^<]*)", Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_JS_ARRAY = Pattern.compile("\\w*preset\\w*\\s*=\\s*(?:new\\s+Array\\s*\\(|\\[)([^)\\]]*)",
			Pattern.CASE_INSENSITIVE);
	static final Pattern PATTERN_QUOTED = Pattern.compile("[\"']([^\"']*)[\"']");
	/**
	 * "camctrl_c0_preset_i0_name='Door'", "presetname1=Door" or "<PresetName1>Door</PresetName1>".
	 */
	static final Pattern PATTERN_INDEXED = Pattern.compile(
			"preset(?:_?i?(\\d+)_?name|_?name_?(\\d+))\\w*(?:\\s*=\\s*['\"]?|>)([^'\"\\r\\n&<]*)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * How far a driver scales its frames down (BitmapFactory's inSampleSize), for the camera
	 * shown large (visible) and for the others. The viewer adapts it to the size of the view.
	 */
	public static class ScaleState {
		static final int MAX_SCALE_DOWN = 16;

		final int[] _iScaleDown = { 1, 2 };

		public synchronized int getScaleDown(boolean bIsVisible) {
			return _iScaleDown[bIsVisible ? 0 : 1];
		}

		public synchronized void setInitialScaleDown(int iVisible, int iBackground) {
			_iScaleDown[0] = Math.max(1, iVisible);
			_iScaleDown[1] = Math.max(1, iBackground);
		}

		/**
		 * Halves the next frames while the last one was at least twice the view in both
		 * directions, and doubles them again when it no longer filled the view.
		 */
		public synchronized void setLastSize(Bitmap bitmap, int iWidth, int iHeight, boolean bIsVisible) {
			if (bitmap == null || iWidth <= 0 || iHeight <= 0) {
				return;
			}
			int i = bIsVisible ? 0 : 1;
			if (bitmap.getWidth() >= iWidth * 2 && bitmap.getHeight() >= iHeight * 2) {
				if (_iScaleDown[i] < MAX_SCALE_DOWN) {
					_iScaleDown[i] *= 2;
				}
			} else if ((bitmap.getWidth() < iWidth || bitmap.getHeight() < iHeight) && _iScaleDown[i] > 1) {
				_iScaleDown[i] /= 2;
			}
		}
	}

	/**
	 * The end of a frame in a multipart stream: its boundary from the Content-Type header
	 * ("--" + boundary), else defaultMarker.
	 */
	public static byte[] getEndMarkerFromHeaders(List<Header> headers, byte[] defaultMarker) {
		String strValue = WebCamUtils.getHeaderValue(headers, "Content-Type");
		int iPos = strValue != null ? StringUtils.indexOf(strValue.toLowerCase(), "boundary=", 0, true) : -1;
		if (iPos > 0) {
			String strBoundary = strValue.substring(iPos);
			int iEnd = strBoundary.indexOf(';');
			if (iEnd >= 0) {
				strBoundary = strBoundary.substring(0, iEnd);
			}
			strBoundary = StringUtils.removeQuotes(strBoundary.trim());
			if (strBoundary.length() > 0) {
				return (strBoundary.startsWith("--") ? strBoundary : "--" + strBoundary).getBytes();
			}
		}
		return defaultMarker;
	}

	/**
	 * Parses a camera instance "channel[,stream]"; returns the channel and puts the stream into
	 * pStream (may be null). Missing or unreadable parts take the defaults.
	 */
	public static int getChannelAndStream(String strCamInstance, Ptr<Integer> pStream, int iDefaultChannel,
			int iDefaultStream) {
		int iChannel = iDefaultChannel;
		int iStream = iDefaultStream;
		if (strCamInstance != null) {
			String[] parts = strCamInstance.split(",");
			iChannel = StringUtils.toint(parts[0].trim(), iDefaultChannel);
			if (parts.length > 1) {
				iStream = StringUtils.toint(parts[1].trim(), iDefaultStream);
			}
		}
		if (pStream != null) {
			pStream.set(iStream);
		}
		return iChannel;
	}

	public static int getChannelAndStream(String strCamInstance, Ptr<Integer> pStream) {
		return getChannelAndStream(strCamInstance, pStream, 1, 1);
	}

	/**
	 * "3" gives "2", for cameras that count from 0; anything else is returned as it is.
	 */
	public static String decrementInteger(String str) {
		Integer i = StringUtils.toInteger(str == null ? null : str.trim(), null);
		return i != null ? Integer.toString(i - 1) : str;
	}

	/**
	 * "host", "host:port/path" or "http://host:port/path" gives "http://host:port": scheme
	 * (http when missing), host and port, without path or trailing slash.
	 */
	public static String fixUrlRoot(String strUrl) {
		if (strUrl == null) {
			return null;
		}
		String strRoot = strUrl.trim();
		int iSchemeEnd = strRoot.indexOf("://");
		if (iSchemeEnd < 0) {
			strRoot = "http://" + strRoot;
			iSchemeEnd = 4;
		}
		int iPathStart = strRoot.indexOf('/', iSchemeEnd + 3);
		if (iPathStart >= 0) {
			strRoot = strRoot.substring(0, iPathStart);
		}
		return strRoot;
	}

	/**
	 * Closes a driver's connections through lostFocus. With bIgnoreErrors a failing driver
	 * is logged instead of throwing, so teardown goes on.
	 */
	public static void disconnect(CameraInterface cam, boolean bLostFocus, boolean bIgnoreErrors) {
		if (cam == null || !bLostFocus) {
			return;
		}
		try {
			cam.lostFocus();
		} catch (RuntimeException e) {
			if (!bIgnoreErrors) {
				throw e;
			}
			Log.d(TAG, "disconnect failed", e);
		}
	}

	public static void logout(CameraInterface cam) {
		if (cam != null) {
			cam.logout();
		}
	}

	public static void discard(CameraInterface cam) {
		if (cam != null) {
			cam.discard();
		}
	}

	/**
	 * Applies the camera's image options to a frame. Frames of 480 or more rows from drivers
	 * that may get interlaced video (needsPossibleDeinterlace) are deinterlaced by repeating
	 * each even row over the odd one after it. Returns null only for a null frame.
	 */
	public static Bitmap performImageOptions(CameraInterface cam, Bitmap bitmap) {
		if (bitmap == null || cam == null || !cam.needsPossibleDeinterlace() || bitmap.getHeight() < 480) {
			return bitmap;
		}
		int iWidth = bitmap.getWidth();
		int iHeight = bitmap.getHeight();
		Bitmap output = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (output == null) {
			return bitmap;
		}
		int[] row = new int[iWidth];
		for (int y = 0; y + 1 < iHeight; y += 2) {
			output.getPixels(row, 0, iWidth, 0, y, iWidth, 1);
			output.setPixels(row, 0, iWidth, 0, y + 1, iWidth, 1);
		}
		return output;
	}

	/**
	 * Reads the names of presets 1 to MAX_PRESETS from the camera page of the given type:
	 * the options of a preset list, a script array of names, or numbered name parameters.
	 * Element i is the name of preset i + 1, null where the page gives none; null when the
	 * page can't be read.
	 */
	public static String[] getPresetNames(String strUrlRoot, String strUsername, String strPassword,
			PRESETNAMES_TYPE type) {
		String strPage = WebCamUtils.loadWebCamTextManual(strUrlRoot + type._strPath, strUsername, strPassword,
				15000);
		if (strPage == null) {
			return null;
		}
		String[] names = new String[MAX_PRESETS];
		if (!putIndexedNames(strPage, names)) {
			Matcher list = PATTERN_SELECT.matcher(strPage);
			Matcher items = null;
			if (list.find()) {
				items = PATTERN_OPTION.matcher(list.group(1));
			} else {
				Matcher array = PATTERN_JS_ARRAY.matcher(strPage);
				if (array.find()) {
					items = PATTERN_QUOTED.matcher(array.group(1));
				}
			}
			for (int i = 0; items != null && i < MAX_PRESETS && items.find(); i++) {
				names[i] = emptyToNull(items.group(1));
			}
		}
		return names;
	}

	/**
	 * The name of one preset (1-based) from the camera's parameters; null when it has none.
	 */
	public static String getPresetName(String strUrlRoot, String strUsername, String strPassword,
			PRESETNAME_TYPE type, int iPreset) {
		String strUrl = strUrlRoot + "/cgi-bin/viewer/getparam.cgi?camctrl_c0_preset_i" + (iPreset - 1) + "_name";
		String strResponse = WebCamUtils.loadWebCamTextManual(strUrl, strUsername, strPassword, 15000);
		if (strResponse == null) {
			return null;
		}
		Matcher m = PATTERN_INDEXED.matcher(strResponse);
		return m.find() ? emptyToNull(m.group(3)) : null;
	}

	/**
	 * Fills names from numbered name parameters; a page whose numbers start at 0 counts from 0.
	 */
	static boolean putIndexedNames(String strPage, String[] names) {
		Matcher m = PATTERN_INDEXED.matcher(strPage);
		int iBase = 1;
		boolean bFound = false;
		while (m.find()) {
			int iIndex = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2));
			if (!bFound && iIndex == 0) {
				iBase = 0;
			}
			bFound = true;
			if (iIndex - iBase >= 0 && iIndex - iBase < names.length && names[iIndex - iBase] == null) {
				names[iIndex - iBase] = emptyToNull(m.group(3));
			}
		}
		return bFound;
	}

	static String emptyToNull(String str) {
		str = str.trim();
		return str.length() > 0 ? str : null;
	}
}
