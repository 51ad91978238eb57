/*
 * Builds and shows one AlertDialog that either asks for typed text (optionally with a list of
 * suggestions) or asks the user to pick one entry from a list, and reports the outcome through
 * CallbackInterface. A null question selects the pick form, which has no OK or Cancel buttons. A
 * non-null question gives the text form with OK and Cancel. Every overload funnels into the
 * eight-argument String version, and the resource-id variants first turn ids into strings, with 0
 * meaning absent. Each callback call is wrapped so that an exception is logged rather than thrown
 * out of the dialog's listener.
 */
package com.obmetra.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.Ptr;
import com.obmetra.ipcamviewerBasic.R;

import java.util.List;

public class DialogUtils {
	/**
	 * The log tag is the package name of this class, com.obmetra.androidutils.
	 */
	static final String TAG = DialogUtils.class.getPackage().getName();

	/**
	 * notifyOk gets either the typed text or the tapped list entry, and notifyInputButton gets the
	 * field's current text when the extra button is pressed. getOptionalButtonText is asked once
	 * while a non-password dialog is built; a null answer leaves that button hidden.
	 */
	public interface CallbackInterface {
		public void notifyOk(String strAnswer);
		public void notifyCancel();
		public String getOptionalButtonText();
		public void notifyInputButton(String strInputText);
	}

	/**
	 * No-op callback to subclass when only some notifications matter; its null button text keeps
	 * the extra input button hidden.
	 */
	static public class Stub implements CallbackInterface {
		public void notifyOk(String strAnswer) {}
		public void notifyCancel() {}
		public String getOptionalButtonText() { return null; }
		public void notifyInputButton(String strInputText) {}
	}

	/**
	 * Returns as soon as the dialog is shown, so answers arrive only through callback. Because it
	 * touches views, it runs on the UI thread. callback may be null: the dialog still works but
	 * reports nothing.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, String strTitle, String strQuestion, boolean bPassword, String strDefaultAnswer, String strSelectionLabel, final List<String> selections, final CallbackInterface callback)
	{
		LayoutInflater factory = LayoutInflater.from(parent);
		// The extra button's listener is created before the dialog exists, so it reaches the
		// dialog through this holder. The holder is filled right after create() and before show(),
		// so it is set before any click can happen.
		final Ptr<AlertDialog> pDlg = new Ptr<AlertDialog>();
		View textEntryView = factory.inflate(R.layout.question_dialog, null);
		TextView question = (TextView)textEntryView.findViewById(R.id.question);
		question.setText(strQuestion);
		// Password mode uses a separate field, shows only that field and never asks
		// getOptionalButtonText. Plain mode's field sits inside inputLayout, which is shown as a
		// whole.
		final EditText input = (EditText)textEntryView.findViewById(bPassword ? R.id.password : R.id.input);
		input.setText(strDefaultAnswer);
		if (bPassword) {
			input.setVisibility(View.VISIBLE);
		}else {
			LinearLayout inputLayout = (LinearLayout)textEntryView.findViewById(R.id.inputLayout);
			inputLayout.setVisibility(View.VISIBLE);
			if (callback != null) {
				String strInputButtonText = callback.getOptionalButtonText();
				if (strInputButtonText != null) {
					Button inputButton = (Button)textEntryView.findViewById(R.id.inputButton);
					inputButton.setText(strInputButtonText);
					inputButton.setVisibility(View.VISIBLE);
					inputButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							callback.notifyInputButton(input.getText().toString());
							pDlg.get().dismiss();
						}
					});
				}
			}
		}
		final ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
		// The list section shows when there are entries, or in pick mode even with an empty list;
		// a null list hides it in both modes.
		if (selections != null && (selections.size() > 0 || strQuestion == null)) {
			TextView label = (TextView)textEntryView.findViewById(R.id.last_exports_label);
			if (strSelectionLabel != null) {
				label.setText(strSelectionLabel);
				label.setVisibility(View.VISIBLE);
			}
			View separator = textEntryView.findViewById(R.id.last_exports_label_separator);
			separator.setVisibility(View.VISIBLE);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, selections);
			listView.setAdapter(adapter);

			// change background color if it's probably not dark
			int textColor = label.getCurrentTextColor() & 0xffffff;
			if (textColor >= 0x808080)
				listView.setBackgroundColor(0xff202020);
		}
		// Pick form: there are no buttons, and tapping an entry both answers and closes the
		// dialog.
		if (strQuestion == null) {
			final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (callback != null) {
						try {
							// The keyboard is hidden on the parent window before reporting, so it
							// does not linger after the dialog goes.
							parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							callback.notifyCancel();
						}catch (Exception ex) {
							Log.e(TAG, "cancel click exceptioned", ex);
						}
					}
				}
			};
			final AlertDialog dlg = new AlertDialog.Builder(parent)
					.setTitle(strTitle)
					.setView(textEntryView)
					.setOnCancelListener(onCancel)
					.create();
			pDlg.set(dlg);

			// Only the list, plus the extra button if the callback supplies text, stays visible in
			// pick form.
			question.setVisibility(View.GONE);
			input.setVisibility(View.GONE);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
					if (callback != null) {
						try {
							parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
							callback.notifyOk(selections.get(position));
						}catch (Exception ex) {
							Log.e(TAG, "item click exceptioned", ex);
						}
					}
					// Dismiss runs even when callback is null or threw, so a tap always closes the
					// dialog.
					dlg.dismiss();
				}
			});
			// Returning true for Search consumes that key while the dialog is up; every other key
			// gets default handling.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bDidWeHandleThisKey = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						bDidWeHandleThisKey = true;
						break;
					}
					return bDidWeHandleThisKey;
				}
			});
			dlg.show();
		}else {
			// Add action buttons
			final AlertDialog dlg = new AlertDialog.Builder(parent)
					.setTitle(strTitle)
					.setView(textEntryView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// OK reports the field's text, whether typed or copied in by a list tap.
						public void onClick(DialogInterface dialog, int whichButton) {
							if (callback != null) {
								try {
									parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									callback.notifyOk(input.getText().toString());
								}catch (Exception ex) {
									Log.e(TAG, "ok click exceptioned", ex);
								}
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						// The Cancel button and the cancel listener below both call notifyCancel,
						// so each way of backing out looks the same to the caller.
						public void onClick(DialogInterface dialog, int whichButton) {
							if (callback != null) {
								try {
									parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									callback.notifyCancel();
								}catch (Exception ex) {
									Log.e(TAG, "cancel click exceptioned", ex);
								}
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (callback != null) {
								try {
									parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
									callback.notifyCancel();
								}catch (Exception ex) {
									Log.e(TAG, "cancel dialog exceptioned", ex);
								}
							}
						}
					})
					.create();
			pDlg.set(dlg);
			// In text form, a tap only copies the entry into the field and selects all of it, so
			// typing replaces it; the dialog stays open until OK or Cancel.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
					input.setText(selections.get(position));
					input.selectAll();
				}
			});
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bDidWeHandleThisKey = false;
					switch(keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						bDidWeHandleThisKey = true;
						break;
					}
					return bDidWeHandleThisKey;
				}
			});
			// From API 28 the field takes focus when the dialog appears, unless a selection label
			// was given.
			if (FragmentationUtils.getSdkInt() >= Build.VERSION_CODES.P) {
				dlg.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						if (strSelectionLabel == null)
							input.requestFocus();
					}
				});
			}
			dlg.show();
			// Installed after show(), so it only governs later focus changes. Gaining focus forces
			// the soft keyboard visible only when there is no selection label and the
			// configuration reports the hardware keyboard hidden; losing focus always hides it.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					boolean bKeyboardHidden = parent.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
					if (hasFocus && strSelectionLabel == null && bKeyboardHidden)
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					else if (!hasFocus) {
						dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			});
		}
	}

	static public void askSimpleQuestionDialog(final Activity parent, String strTitle, String strQuestion, String strDefaultAnswer, final CallbackInterface callback)
	{
		// Text form with no list and no password.
		askSimpleQuestionDialog(parent, strTitle, strQuestion, false, strDefaultAnswer, null, null, callback);
	}

	static public void askSimpleQuestionDialog(final Activity parent, String strTitle, String strSelectionLabel, final List<String> selections, final CallbackInterface callback)
	{
		// A null question selects the pick form.
		askSimpleQuestionDialog(parent, strTitle, null, false, null, strSelectionLabel, selections, callback);
	}

	/**
	 * A question or selection-label id of 0 means none; the title id is always resolved.
	 */
	static public void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResQuestion, boolean bPassword, String strDefaultAnswer, int iResSelectionLabel, final List<String> selections, final CallbackInterface callback)
	{
		String strSelectionLabel = null;
		String strTitle = parent.getResources().getText(iResTitle).toString();
		String strQuestion = iResQuestion == 0 ? null : parent.getResources().getText(iResQuestion).toString();
		if (iResSelectionLabel != 0)
			strSelectionLabel = parent.getResources().getText(iResSelectionLabel).toString();
		askSimpleQuestionDialog(parent, strTitle, strQuestion, bPassword, strDefaultAnswer, strSelectionLabel, selections, callback);
	}

	static public void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResQuestion, String strDefaultAnswer, final CallbackInterface callback)
	{
		// Resource-id text form with no list and no password.
		askSimpleQuestionDialog(parent, iResTitle, iResQuestion, false, strDefaultAnswer, 0, null, callback);
	}

	static public void askSimpleQuestionDialog(final Activity parent, int iResTitle, int iResSelectionLabel, final List<String> selections, final CallbackInterface callback)
	{
		// Question id 0 selects the pick form.
		askSimpleQuestionDialog(parent, iResTitle, 0, false, null, iResSelectionLabel, selections, callback);
	}
}
