package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.obmetra.common.CloseUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes (UTF-8) and content URIs for sharing files.
 */
public class SdCardUtils {
	static final String TAG = SdCardUtils.class.getSimpleName();

	/**
	 * The authority of the FileProvider declared in the manifest.
	 */
	public static final String FILE_PROVIDER_AUTHORITY = "com.obmetra.ipcamviewerBasic.fileprovider";

	/**
	 * Replaces the file with strText, creating its parent folders when missing.
	 */
	static public void writeToFile(String strFilepath, String strText) throws IOException {
		File f = new File(strFilepath);
		File fDir = f.getParentFile();
		if (fDir != null && !fDir.exists()) {
			fDir.mkdirs();
		}
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(strText.getBytes("UTF-8"));
		}
		finally {
			CloseUtils.close(os);
		}
	}

	/**
	 * writeToFile that returns false instead of throwing.
	 */
	static public boolean writeToFileNoEx(String strFilepath, String strText) {
		try {
			writeToFile(strFilepath, strText);
			return true;
		}
		catch (Exception e) {
			Log.w(TAG, "failed to write " + strFilepath, e);
			return false;
		}
	}

	/**
	 * The whole file as text, or null when it can't be read.
	 */
	static public String readFromFileNoEx(String strFilepath) {
		InputStream is = null;
		try {
			is = new FileInputStream(strFilepath);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = is.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		}
		catch (Exception e) {
			Log.w(TAG, "failed to read " + strFilepath, e);
			return null;
		}
		finally {
			CloseUtils.close(is);
		}
	}

	/**
	 * A content:// URI for the file, readable by the app that an ACTION_SEND intent carrying it
	 * starts. The file must lie under a folder of res/xml/file_provider_paths.xml.
	 */
	static public Uri getFileUriViaFileProvider(Context ctx, String strFilepath) {
		return FileProvider.getUriForFile(ctx, FILE_PROVIDER_AUTHORITY, new File(strFilepath));
	}
}
