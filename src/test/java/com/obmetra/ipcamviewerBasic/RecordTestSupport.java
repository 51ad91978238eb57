package com.obmetra.ipcamviewerBasic;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.ipcamviewerBasic.background.BackgroundRecord;
import com.obmetra.webcamdatabase.CameraRow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.StandInCamera;

/**
 * What the recording tests share: record settings on a folder of the test, a camera row, and
 * frames saved the way the recorder saves them.
 */
public class RecordTestSupport {
	/** Fresh record settings (as loaded at a start) that record into dir. */
	public static RecordSettings useRecordPath(Context ctx, File dir) {
		RecordSettings.g_singleton = null;
		RecordSettings rs = RecordSettings.getSingleton(ctx);
		rs._strRecordPath = dir.getAbsolutePath();
		return rs;
	}

	public static void setLimits(RecordSettings rs, int iRecycleAtMb, int iDiscardAfterDays) {
		rs._iRecycleAtMb = iRecycleAtMb;
		rs._iDiscardAfterDays = iDiscardAfterDays;
	}

	public static void setRates(RecordSettings rs, int iRateIpCamSeconds, int iRateWebCamSeconds) {
		rs._iRateIpcamSeconds = iRateIpCamSeconds;
		rs._iRateWebcamSeconds = iRateWebCamSeconds;
	}

	/** A stand-in camera on 127.0.0.1 that lets every request in, started. */
	public static StandInCamera startCamera() throws Exception {
		StandInCamera camera = new StandInCamera(0, null, null, StandInCamera.AuthMode.NONE);
		camera.start();
		return camera;
	}

	public static String getImageUrl(StandInCamera camera) {
		return "http://127.0.0.1:" + camera.getPort() + "/image.jpg";
	}

	/** An enabled camera of the generic URL type. */
	public static CameraRow addCamera(Context ctx, String strName, String strUrl) {
		return AppTestSupport.addCamera(ctx, strName, AppTestSupport.GENERIC_URL, strUrl, null, true);
	}

	public static long millis(String strDateTime) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(strDateTime).getTime();
	}

	/** Saves a solid frame of the colour for the camera, taken at "yyyy-MM-dd HH:mm:ss". */
	public static File saveFrame(RecordSettings rs, CameraRow row, String strDateTime, int iColor) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(iColor);
		return BackgroundRecord.saveFrame(rs.getRecordPath(), BackgroundRecord.createDirNameForCameraRow(row), millis(strDateTime), bitmap, 90);
	}
}
