package com.obmetra.ipcamviewerBasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The program's start here, with Robolectric as the device: starts the manifest's launcher
 * activity as Android does, follows the activities and services it starts, and prints each screen's
 * visible texts (with the toasts and the audio played) and saves it as target/screens/NN-Screen.png.
 * The device has a microphone. Not a test; run by name:
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.do="STEP;STEP..."
 *
 * Steps drive the screens by what they show: click:TEXT (a button, list item or description; a
 * list scrolls to it), longclick:TEXT (a long press, e.g. a list item's menu), type:NAME=TEXT (the
 * field of that hint, or of that label before it; type:=TEXT the first field), pick:TEXT (an entry
 * of a list box), tap:X,Y and tap2:X,Y (one or two taps at a point of the screen, e.g. a camera of
 * the matrix), back, wait:MILLIS, allow (the permission asked last); open:FILE (or open:URI) as
 * another app opens it with the app; widget adds the app's home-screen widget and opens its set-up;
 * from then on each step also prints the widget and saves it as NN-widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class Start {
	static final long SETTLE_MILLIS = 1500;

	Screens _screens = new Screens();
	int _iScreen;
	/** The 16-bit samples that the audio players got since the last screen, and their rate. */
	final ByteArrayOutputStream _played = new ByteArrayOutputStream();
	int _iPlayedRate;

	@Test
	public void start() throws Exception {
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		// Robolectric's device has no microphone
		shadowOf(_screens._app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (_played) {
				_played.write(data, 0, data.length);
				_iPlayedRate = format.getSampleRate() * format.getChannelCount();
			}
		});
		_screens.launch();
		show("start");
		String strSteps = System.getProperty("start.do", "");
		for (String strStep : strSteps.split(";")) {
			if (!strStep.trim().isEmpty()) {
				step(strStep.trim());
				show(strStep.trim());
			}
		}
		_screens.closeAll();
	}

	void step(String strStep) throws Exception {
		String strArg = strStep.contains(":") ? strStep.substring(strStep.indexOf(':') + 1) : "";
		if (strStep.startsWith("click:")) {
			_screens.click(strArg);
		}
		else if (strStep.startsWith("longclick:")) {
			_screens.longClick(strArg);
		}
		else if (strStep.startsWith("type:")) {
			_screens.type(strArg.substring(0, strArg.indexOf('=')), strArg.substring(strArg.indexOf('=') + 1));
		}
		else if (strStep.startsWith("pick:")) {
			_screens.pick(strArg);
		}
		else if (strStep.startsWith("tap")) {
			String[] xy = strArg.split(",");
			_screens.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), strStep.startsWith("tap2:") ? 2 : 1);
		}
		else if (strStep.equals("back")) {
			_screens.back();
		}
		else if (strStep.startsWith("wait:")) {
			_screens.waitFor(Long.parseLong(strArg));
		}
		else if (strStep.equals("allow")) {
			allow();
		}
		else if (strStep.startsWith("open:")) {
			_screens.open(strArg);
		}
		else if (strStep.equals("widget")) {
			_screens.addWidget();
		}
		else {
			throw new IllegalArgumentException("unknown step " + strStep);
		}
	}

	/** Lets the screen settle (its first drawing starts the viewers' refresh), then prints and saves it. */
	void show(String strStep) throws Exception {
		if (_screens.top() == null) {
			System.out.println("== " + strStep + ": the app has closed");
			showWidget();
			return;
		}
		Screens.draw(_screens.top().getWindow().getDecorView());
		_screens.waitFor(SETTLE_MILLIS);
		String strName = String.format("%02d-%s", ++_iScreen, _screens.top().getClass().getSimpleName());
		System.out.println("== " + strStep + " -> " + strName);
		System.out.print(_screens.texts());
		for (String strToast : _screens.toasts()) {
			System.out.println("(toast) " + strToast);
		}
		printPlayed();
		_screens.save(strName);
		showWidget();
	}

	/** Prints the home screen's widget of the app, if one was added, and saves it. */
	void showWidget() throws Exception {
		View widget = _screens.widget();
		if (widget != null) {
			System.out.print("(widget)\n" + Screens.texts(widget));
			Screens.save(Screens.draw(widget), new File("target/screens", String.format("%02d-widget.png", _iScreen)));
		}
	}

	/** Answers the top screen's last permission request as a user who allows it. */
	void allow() throws Exception {
		Activity activity = _screens.top();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(_screens._app).grantPermissions(request.requestedPermissions);
		// each result 0: PackageManager.PERMISSION_GRANTED
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		_screens.follow();
	}

	/** Prints how long the audio played since the last screen lasts, and its pitch (from its zero crossings). */
	void printPlayed() {
		short[] samples;
		synchronized (_played) {
			samples = new short[_played.size() / 2];
			ByteBuffer.wrap(_played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			_played.reset();
		}
		if (samples.length > 0) {
			int iCrossings = 0;
			for (int i = 1; i < samples.length; i++) {
				iCrossings += (samples[i - 1] < 0) != (samples[i] < 0) ? 1 : 0;
			}
			System.out.printf("(audio played: %.1f s, %d Hz)%n", samples.length / (double) _iPlayedRate, Math.round(iCrossings / 2.0 * _iPlayedRate / samples.length));
		}
	}
}
