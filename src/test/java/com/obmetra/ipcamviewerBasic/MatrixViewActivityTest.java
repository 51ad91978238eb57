package com.obmetra.ipcamviewerBasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.obmetra.webcamdrivers.LastBitmapCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The matrix view started from the program's start, its cells refreshed through the cameras'
 * drivers from stand-in cameras on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatrixViewActivityTest extends AppScreensBase {
	/** Starts the program with the matrix as its viewer, and draws it, which starts its refresh. */
	MatrixViewActivity startMatrix() throws Exception {
		// Saved before the launch so the program opens straight into the matrix.
		AppTestSupport.saveViewerSettings(_app, Settings.START_ACTIVITY.MATRIX_VIEW);
		_screens.launch();
		MatrixViewActivity matrix = _screens.top(MatrixViewActivity.class);
		Screens.draw(matrix.getWindow().getDecorView());
		return matrix;
	}

	static boolean showsFrame(MatrixViewActivity matrix, int iCam) {
		Bitmap bitmap = matrix._matrixView.getBitmapForCamera(iCam);
		// The placeholders are compared by reference, so this relies on both getters returning the
		// same bitmap object on each call.
		return bitmap != null && bitmap != LastBitmapCache.getBitmapLoading(null) && bitmap != LastBitmapCache.getBitmapNotAvailable(null);
	}

	/** Taps iCount times on the middle of camera iCam's cell. */
	void tapCell(MatrixViewActivity matrix, int iCam, int iCount) throws Exception {
		// Drawn again so the cell rectangles match the current layout before one is read.
		Screens.draw(matrix.getWindow().getDecorView());
		Rect cell = matrix._matrixView.getCameraRect(iCam);
		int[] location = new int[2];
		matrix._matrixView.getLocationInWindow(location);
		// The cell rectangle is relative to the matrix view, so the view's place in the window is
		// added: a view at (0, 100) with a cell centred at (160, 120) gives a tap at (160, 220).
		_screens.tap(location[0] + cell.centerX(), location[1] + cell.centerY(), iCount);
	}

	/** Porch and Yard, each a stand-in camera of its own; Yard's picture is strYardPath. */
	void addTwoStandIns(String strYardPath) throws Exception {
		_standIn = RecordTestSupport.startCamera();
		_standIn2 = RecordTestSupport.startCamera();
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.GENERIC_URL, RecordTestSupport.getImageUrl(_standIn), "", true);
		// Only Yard's path varies; a path with no picture behind it makes Yard fail while Porch
		// keeps serving.
		AppTestSupport.addCamera(_app, "Yard", AppTestSupport.GENERIC_URL, "http://127.0.0.1:" + _standIn2.getPort() + strYardPath, "", true);
	}

	@Test
	public void theViewerShowsBothCamerasAndATapOnOneShowsItLarge() throws Exception {
		addTwoStandIns("/image.jpg");
		final MatrixViewActivity matrix = startMatrix();
		AppTestSupport.waitUntil(_screens, "both frames", () -> showsFrame(matrix, 0) && showsFrame(matrix, 1));

		// A single tap opens the gallery on that camera, where the double tap used in
		// ImageViewActivityTest opens it full size.
		tapCell(matrix, 1, 1);
		assertEquals("Yard", _screens.top(GalleryViewActivity.class)._name.getText().toString());
	}

	/** A camera that answers without a picture shows not-available and is not asked again at once. */
	@Test
	public void aCameraWithoutAPictureShowsNotAvailableWhileTheOtherKeepsRefreshing() throws Exception {
		addTwoStandIns("/");
		final MatrixViewActivity matrix = startMatrix();
		AppTestSupport.waitUntil(_screens, "a frame and the not-available image", () -> showsFrame(matrix, 0)
				&& matrix._matrixView.getBitmapForCamera(1) == LastBitmapCache.getBitmapNotAvailable(null));

		final Bitmap first = matrix._matrixView.getBitmapForCamera(0);
		// A different bitmap object for Porch shows that its refresh goes on while Yard fails.
		AppTestSupport.waitUntil(_screens, "a newer frame", () -> showsFrame(matrix, 0) && matrix._matrixView.getBitmapForCamera(0) != first);
		assertSame(LastBitmapCache.getBitmapNotAvailable(null), matrix._matrixView.getBitmapForCamera(1));
		_screens.waitFor(1000);
		// Over the wait Yard's server receives fewer than 10 requests, which shows it is not asked
		// again at once; the message carries the count.
		assertTrue(_standIn2.getRequestLog().size() + " requests", _standIn2.getRequestLog().size() < 10);
	}

	/** A preset chosen for all cameras reaches each camera's driver after its next frame. */
	@Test
	public void aPresetForAllCamerasReachesEachCamera() throws Exception {
		_standIn = RecordTestSupport.startCamera();
		// Both cameras share one server and differ only by their camera numbers, 1 and 2, which
		// show up in the requests.
		String strUrl = "http://127.0.0.1:" + _standIn.getPort();
		AppTestSupport.addCamera(_app, "Porch", AppTestSupport.AXIS, strUrl, "1", true);
		AppTestSupport.addCamera(_app, "Yard", AppTestSupport.AXIS, strUrl, "2", true);
		final MatrixViewActivity matrix = startMatrix();
		AppTestSupport.waitUntil(_screens, "both frames", () -> showsFrame(matrix, 0) && showsFrame(matrix, 1));
		// The result is dropped so that toasts from start-up are not taken for the first one read
		// below.
		_screens.toasts();

		_screens.click("Controls");
		_screens.click("Action on all cameras");
		_screens.click("Presets");
		_screens.click("3");
		final List<String> toasts = new ArrayList<String>(_screens.toasts());
		assertEquals("Sent to the cameras with their next picture", toasts.get(0));
		AppTestSupport.waitUntil(_screens, "the presets and the done message", () -> {
			// Each poll's toasts are kept, so the done message is found whichever poll returns it.
			toasts.addAll(_screens.toasts());
			return _standIn.getRequestLog().contains("GET /axis-cgi/com/ptz.cgi?camera=1&gotoserverpresetno=3")
					&& _standIn.getRequestLog().contains("GET /axis-cgi/com/ptz.cgi?camera=2&gotoserverpresetno=3")
					&& toasts.contains("Every camera has the action");
		});
	}
}
