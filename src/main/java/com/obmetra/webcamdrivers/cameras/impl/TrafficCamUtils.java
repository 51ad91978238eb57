package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The lists of public traffic cameras that the providers of CameraTrafficCamsGeneric read, one
 * raw resource a region (res/raw/traffic_cams_*.txt), in plain text:
 * a root is a line of its call and its URL, a tab apart; each camera of the root follows on a
 * line that starts with a tab: the camera's name (the Ch.# of a camera row) and, after another
 * tab, its id, path or URL (the name itself when there is none). Lines starting with # are
 * comments. A camera row's URL is the URL of its root.
 */
public class TrafficCamUtils {
	static final String TAG = "TrafficCamUtils";

	/**
	 * How a root's pictures are fetched.
	 */
	public enum CALL {
		/**
		 * The root URL followed by the camera's value is the picture (a value that is a URL
		 * stands alone).
		 */
		IMAGE,
		/**
		 * The region's driver finds the picture itself, in the pages or feeds of the site.
		 */
		CUSTOM,
		/**
		 * A TrafficLand picture, whose URL takes the public token at its %s.
		 */
		TRAFFICLAND
	}

	public static class RootUrlInfo {
		public final CALL _call;
		public final String _strRootUrl;
		/**
		 * Camera name -> its id, path or URL, in the order of the list.
		 */
		public final Map<String, String> _camInstances = new LinkedHashMap<String, String>();

		public RootUrlInfo(CALL call, String strRootUrl) {
			_call = call;
			_strRootUrl = strRootUrl;
		}
	}

	/**
	 * The roots of the raw resource strFilename, by root URL.
	 */
	public static Map<String, RootUrlInfo> readRootUrls(Context context, String strFilename) {
		int iId = context.getResources().getIdentifier(strFilename, "raw", context.getPackageName());
		InputStream is = context.getResources().openRawResource(iId);
		try {
			return readRootUrls(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + strFilename, e);
			return new LinkedHashMap<String, RootUrlInfo>();
		} finally {
			CloseUtils.close(is);
		}
	}

	static Map<String, RootUrlInfo> readRootUrls(BufferedReader reader) throws IOException {
		Map<String, RootUrlInfo> roots = new LinkedHashMap<String, RootUrlInfo>();
		RootUrlInfo root = null;
		String strLine;
		while ((strLine = reader.readLine()) != null) {
			if (strLine.trim().isEmpty() || strLine.startsWith("#")) {
				continue;
			}
			String[] fields = strLine.split("\t");
			if (fields[0].isEmpty()) {
				root._camInstances.put(fields[1], fields.length > 2 ? fields[2] : fields[1]);
			} else {
				root = new RootUrlInfo(CALL.valueOf(fields[0]), fields[1]);
				roots.put(root._strRootUrl, root);
			}
		}
		return roots;
	}
}
