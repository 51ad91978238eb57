package com.obmetra.ipcamviewerBasic;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start here, with Robolectric as the device: starts the manifest's launcher
 * activity as Android does, follows the activities and services it starts, and prints each screen's
 * visible texts (with the toasts) and saves it as target/screens/NN-Screen.png. Not a test; run by name:
 *
 *     mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.do="STEP;STEP..."
 *
 * Steps drive the screens by what they show: click:TEXT (a button, list item or description; a
 * list scrolls to it), longclick:TEXT (a long press, e.g. a list item's menu), type:NAME=TEXT (the
 * field of that hint, or of that label before it; type:=TEXT the first field), pick:TEXT (an entry
 * of a list box), tap:X,Y and tap2:X,Y (one or two taps at a point of the screen, e.g. a camera of
 * the matrix), back, wait:MILLIS; open:FILE (or open:URI) as another app opens it with the app;
 * widget adds the app's home-screen widget and opens its set-up; from then on each step also prints
 * the widget and saves it as NN-widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class Start {
	static final long SETTLE_MILLIS = 1500;

	Screens _screens = new Screens();
	int _iScreen;

	@Test
	public void start() throws Exception {
		File[] old = new File("target/screens").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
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
}
