package com.obmetra.ipcamviewerBasic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * The screens as Android runs them, under Robolectric: starts an activity, follows the activities
 * it starts and finishes (pause, start the next, stop, destroy, resume the one below), runs the
 * services they start and stop, and lets the real time pass for the screens' threads. It finds
 * views by the text a user sees (their text, hint, label or description) to click, type and pick,
 * and prints or draws the top screen.
 */
public class Screens {
	final Application _app = RuntimeEnvironment.getApplication();
	final List<ActivityController<? extends Activity>> _stack = new ArrayList<ActivityController<? extends Activity>>();
	final List<ActivityController<? extends Activity>> _stopped = new ArrayList<ActivityController<? extends Activity>>();
	/** For each screen of the stack, the number of dialogs shown before it opened. */
	final List<Integer> _firstDialogs = new ArrayList<Integer>();
	/** The running services by class name. */
	final Map<String, ServiceController<? extends Service>> _services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	int _iToastsShown;
	int _iServiceStarts;
	/** The widget added to the home screen, or 0. */
	int _iWidgetId;

	/** Starts the manifest's launcher activity, as the home screen does. */
	public void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(_app.getPackageName());
		ResolveInfo info = _app.getPackageManager().resolveActivity(main, 0);
		start(main.setClassName(_app, info.activityInfo.name));
	}

	public void start(Intent intent) throws Exception {
		open(intent);
		follow();
	}

	/** Opens strTarget with the app, as another app does: a VIEW of the file (of the type of its extension) or the URI. */
	public void open(String strTarget) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW);
		if (strTarget.contains("://")) {
			view.setData(Uri.parse(strTarget));
		}
		else {
			String strExt = MimeTypeMap.getFileExtensionFromUrl(strTarget);
			view.setDataAndType(Uri.fromFile(new File(strTarget).getAbsoluteFile()), MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt));
		}
		ResolveInfo info = _app.getPackageManager().resolveActivity(view, 0);
		if (info == null) {
			throw new AssertionError("the app opens no " + view);
		}
		start(view.setClassName(_app, info.activityInfo.name));
	}

	/**
	 * Adds a widget of the app's widget provider, as a home screen does: binds it (which updates
	 * it), then opens the provider's configure activity, if any, for it.
	 */
	public void addWidget() throws Exception {
		PackageManager pm = _app.getPackageManager();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(_app.getPackageName());
		ActivityInfo receiver = pm.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		String strNs = "http://schemas.android.com/apk/res/android";
		@SuppressWarnings("unchecked")
		Class<? extends AppWidgetProvider> cls = (Class<? extends AppWidgetProvider>) Class.forName(receiver.name);
		_iWidgetId = shadowOf(AppWidgetManager.getInstance(_app)).createWidget(cls, xml.getAttributeResourceValue(strNs, "initialLayout", 0));
		String strConfigure = xml.getAttributeValue(strNs, "configure");
		if (strConfigure != null) {
			start(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(_app, strConfigure)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _iWidgetId));
		}
	}

	/** The added widget's view as the home screen shows it, laid out in 320x240, or null. */
	public View widget() {
		if (_iWidgetId == 0) {
			return null;
		}
		View view = shadowOf(AppWidgetManager.getInstance(_app)).getViewFor(_iWidgetId);
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 320, 240);
		return view;
	}

	public Activity top() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity activity = top();
		if (activity == null || activity.getClass() != cls) {
			throw new AssertionError("the screen is " + (activity == null ? "none" : activity.getClass().getSimpleName()) + ", not " + cls.getSimpleName());
		}
		return (T) activity;
	}

	void open(Intent intent) throws Exception {
		ActivityController<? extends Activity> below = _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
		if (below != null && !_stopped.contains(below)) {
			below.pause();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		_stack.add(controller);
		_firstDialogs.add(ShadowDialog.getShownDialogs().size());
		controller.setup();
		if (below != null && !_stopped.contains(below)) {
			below.stop();
			_stopped.add(below);
		}
	}

	/** Runs what the screens posted, then follows started and finished activities and services until none is left. */
	public void follow() throws Exception {
		for (boolean bChanged = true; bChanged; ) {
			idle();
			bChanged = followServices();
			Intent next = shadowOf(_app).getNextStartedActivity();
			if (next != null) {
				bChanged = true;
				if (next.getComponent() == null) {
					System.out.println("(leaves the app: " + next.getAction() + " " + next.getDataString() + ")");
				}
				else {
					open(next);
				}
			}
			for (int i = _stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = _stack.get(i);
				if (controller.get().isFinishing()) {
					bChanged = true;
					if (!_stopped.remove(controller)) {
						controller.pause().stop();
					}
					remove(i);
				}
			}
			if (!_stack.isEmpty() && _stopped.remove(_stack.get(_stack.size() - 1))) {
				_stack.get(_stack.size() - 1).restart().resume();
			}
		}
	}

	/**
	 * Runs the services started since, as Android does: the first start creates the service, each
	 * start runs its start command; stopService and stopSelf destroy it. True if any was.
	 */
	boolean followServices() throws Exception {
		boolean bChanged = false;
		for (Intent intent; (intent = shadowOf(_app).getNextStartedService()) != null; bChanged = true) {
			String strName = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = _services.get(strName);
			if (service == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(strName);
				service = Robolectric.buildService(cls, intent).create();
				_services.put(strName, service);
			}
			service.withIntent(intent).startCommand(0, ++_iServiceStarts);
		}
		for (Intent intent; (intent = shadowOf(_app).getNextStoppedService()) != null; ) {
			bChanged |= stopService(intent.getComponent().getClassName());
		}
		for (String strName : new ArrayList<String>(_services.keySet())) {
			if (shadowOf(_services.get(strName).get()).isStoppedBySelf()) {
				bChanged |= stopService(strName);
			}
		}
		return bChanged;
	}

	boolean stopService(String strName) {
		ServiceController<? extends Service> service = _services.remove(strName);
		if (service != null) {
			service.destroy();
		}
		return service != null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets iMillis of real time pass, running what the screens' threads post meanwhile. */
	public void waitFor(long iMillis) throws Exception {
		for (long lEnd = System.currentTimeMillis() + iMillis; System.currentTimeMillis() < lEnd; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		follow();
	}

	/** The top screen's showing dialog opened last, or null. */
	public Dialog dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; !_stack.isEmpty() && i >= _firstDialogs.get(_stack.size() - 1); i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	/** Removes the screen at iIndex of the stack with the dialogs it still shows, as its window goes. */
	void remove(int iIndex) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = _firstDialogs.get(iIndex); i < dialogs.size(); i++) {
			Context ctx = dialogs.get(i).getContext();
			while (ctx instanceof ContextWrapper && !(ctx instanceof Activity)) {
				ctx = ((ContextWrapper) ctx).getBaseContext();
			}
			if (!(ctx instanceof Activity) || ctx == _stack.get(iIndex).get()) {
				dialogs.get(i).dismiss();
			}
		}
		_stack.get(iIndex).destroy();
		_stack.remove(iIndex);
		_firstDialogs.remove(iIndex);
	}

	/** The top window's root: the showing dialog's, else the top activity's. */
	public View root() {
		Dialog dialog = dialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** The shown view whose text or description is strText, in the top window; a list scrolls to it. */
	public View find(String strText) {
		View view = find(root(), strText);
		if (view == null && scrollTo(root(), strText)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			view = find(root(), strText);
		}
		if (view == null) {
			throw new AssertionError("no \"" + strText + "\" on the screen:\n" + texts());
		}
		return view;
	}

	static View find(View view, String strText) {
		if (!view.isShown()) {
			return null;
		}
		if (strText.equals(label(view))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), strText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Scrolls the shown list that has the entry strText to it, as a finger does; false if none has. */
	static boolean scrollTo(View view, String strText) {
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (strText.equals(String.valueOf(list.getItemAtPosition(i)))) {
					list.setSelection(i);
					return true;
				}
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (scrollTo(((ViewGroup) view).getChildAt(i), strText)) {
				return true;
			}
		}
		return false;
	}

	/** What a user reads on the view: its text, else its description. */
	static String label(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		return view.getContentDescription() != null ? view.getContentDescription().toString() : null;
	}

	/** The item of a list that holds the view, or the view's root when it is in no list. */
	static View itemOf(View view) {
		while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Clicks the view showing strText; an item of a list is clicked as the list's item. */
	public void click(String strText) throws Exception {
		idle();
		View view = find(strText);
		View item = itemOf(view);
		if (item.getParent() instanceof AdapterView && !(view instanceof CompoundButton)) {
			AdapterView<?> list = (AdapterView<?>) item.getParent();
			int iPos = list.getPositionForView(item);
			list.performItemClick(item, iPos, list.getItemIdAtPosition(iPos));
		}
		else {
			view.performClick();
		}
		follow();
	}

	/** Presses the view showing strText long; on an item of a list, as the list's item (e.g. its context menu). */
	public void longClick(String strText) throws Exception {
		idle();
		View view = find(strText);
		View item = itemOf(view);
		(item.getParent() instanceof AdapterView ? item : view).performLongClick();
		follow();
	}

	/** Taps the top screen iCount times, quickly, at (x, y) of its window, as a finger does. */
	public void tap(float x, float y, int iCount) throws Exception {
		View decor = top().getWindow().getDecorView();
		long lTime = SystemClock.uptimeMillis();
		for (int i = 0; i < iCount; i++, lTime += 100) {
			decor.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, x, y, 0));
			decor.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		// past the double tap's timeout, so that a single tap is confirmed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		follow();
	}

	/**
	 * Types strValue into the field whose hint, or else the text shown last before it (its label),
	 * is strName; into the first field for "".
	 */
	public void type(String strName, String strValue) {
		EditText field = findField(root(), strName, new String[1]);
		if (field == null) {
			throw new AssertionError("no field \"" + strName + "\" on the screen:\n" + texts());
		}
		field.setText(strValue);
	}

	/** strLabel[0]: the text of the last text view passed, in layout order. */
	static EditText findField(View view, String strName, String[] strLabel) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof EditText) {
			if (strName.isEmpty() || strName.equals(String.valueOf(((EditText) view).getHint())) || strName.equals(strLabel[0])) {
				return (EditText) view;
			}
		}
		else if (view instanceof TextView) {
			strLabel[0] = label(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = findField(((ViewGroup) view).getChildAt(i), strName, strLabel);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Selects the entry strEntry of the spinner that offers it. */
	public void pick(String strEntry) throws Exception {
		if (!pick(root(), strEntry)) {
			throw new AssertionError("no list offers \"" + strEntry + "\"");
		}
		follow();
	}

	static boolean pick(View view, String strEntry) {
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			for (int i = 0; i < spinner.getCount(); i++) {
				if (strEntry.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
					spinner.setSelection(i);
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (pick(group.getChildAt(i), strEntry)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The back key, as the device sends it, to the showing dialog or the top screen. */
	public void back() throws Exception {
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onBackPressed();
		}
		else {
			Activity activity = top();
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		follow();
	}

	/** The toasts shown since the last call. */
	public List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		List<Toast> toasts = shadowOf(_app).getShownToasts();
		for (; _iToastsShown < toasts.size(); _iToastsShown++) {
			texts.add(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(toasts.get(_iToastsShown)), "text")));
		}
		return texts;
	}

	/** The visible texts of the top window, one view a line, in layout order. */
	public String texts() {
		return texts(root());
	}

	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		appendTexts(view, sb);
		return sb.toString();
	}

	/** The view's texts, if it is visible (as its parents are, from a shown root or a home screen's widget). */
	static void appendTexts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String strLabel = label(view);
		if (view instanceof EditText) {
			CharSequence hint = ((EditText) view).getHint();
			sb.append("[").append(hint == null ? "" : hint).append(": ").append(((EditText) view).getText()).append("]\n");
		}
		else if (view instanceof CompoundButton) {
			sb.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ").append(strLabel == null ? "" : strLabel).append("\n");
		}
		else if (view instanceof Spinner) {
			sb.append("<").append(((Spinner) view).getSelectedItem()).append(">\n");
			return;
		}
		else if (strLabel != null) {
			sb.append(view instanceof ImageView || view.isClickable() && !(view.getParent() instanceof AdapterView) ? "(" + strLabel + ")" : strLabel).append("\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), sb);
			}
		}
		if (view instanceof AdapterView) {
			// the entries of a list that has more than the screen shows
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				Object entry = list.getItemAtPosition(i);
				if ((i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) && entry instanceof CharSequence) {
					sb.append(entry).append(" (off screen)\n");
				}
			}
		}
	}

	/** Draws the view as the screen shows it (this also lays out what draws itself lazily). */
	public static Bitmap draw(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws the top screen (and its dialog) into PNG files named strName under target/screens. */
	public void save(String strName) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		save(draw(top().getWindow().getDecorView()), new File(dir, strName + ".png"));
		Dialog dialog = dialog();
		if (dialog != null) {
			save(draw(dialog.getWindow().getDecorView()), new File(dir, strName + "-dialog.png"));
		}
	}

	static void save(Bitmap bitmap, File file) throws Exception {
		if (bitmap != null) {
			try (FileOutputStream os = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		}
	}

	/** Closes every screen, last first, then the services, so that their threads stop. */
	public void closeAll() {
		for (int i = _stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = _stack.get(i);
			if (!_stopped.contains(controller)) {
				controller.pause().stop();
			}
			remove(i);
		}
		_stopped.clear();
		for (String strName : new ArrayList<String>(_services.keySet())) {
			stopService(strName);
		}
	}
}
