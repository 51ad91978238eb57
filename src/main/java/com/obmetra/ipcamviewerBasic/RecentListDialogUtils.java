package com.obmetra.ipcamviewerBasic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;

import java.io.File;
import java.util.List;

/**
 * Shows a modal list of icon-plus-text rows and reports the tapped row, or a cancel, through
 * CallbackInterface.
 */
public class RecentListDialogUtils {

	/**
	 * Interface to <i>askRecentListDialog()</i> callback functions.
	 */
	public interface CallbackInterface {
		/**
		 * Receives the element of the caller's list at the tapped position; the dialog is
		 * dismissed right after this returns or throws.
		 */
		public void notifyOk(IconTextItem selectedItem);
		/**
		 * Called only when the dialog is cancelled, for example with the back key; tapping a row
		 * dismisses without cancelling, so only one of the two callbacks fires.
		 */
		public void notifyCancel();
	}

	/**
	 * Stub callback functions.  Implementers overide only the functions
	 * they care about.
	 */
	public static class Stub implements CallbackInterface {

		public void notifyOk(IconTextItem selectedItem) {
		}

		public void notifyCancel() {
		}
	}
	
	/**
	 * A null or empty _strText2 hides the second text line; an unreadable _strIconPath shows the
	 * not-available bitmap instead.
	 */
	public static class IconTextItem {
		public String _strIconPath;
		public String _strText1;
		public String _strText2;
	}
	
	/**
	 * Keeps the caller's list reference directly, and item ids are simply positions.
	 */
	public static class IconTextArrayAdapter extends BaseAdapter {

		Activity _activity;
		List<IconTextItem> _arrItems;
		
		public IconTextArrayAdapter(Activity activity, List<IconTextItem> arrItems) {
			_activity = activity;
			_arrItems = arrItems;
		}
		
		public int getCount() {
			return _arrItems.size();
		}

		public Object getItem(int index) {
			return _arrItems.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * Any failure while filling a row is logged and the row is still returned, so one bad item
		 * does not break the list.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView != null)
				row = convertView;
			else
				row = _activity.getLayoutInflater().inflate(R.layout.list_recent_row, parent, false);
			
			try {
				IconTextItem item = _arrItems.get(position);
				
				Bitmap bitmapIcon = null;
				
				// A null path throws here, and an undecodable file makes decodeFile return null;
				// both fall through to the placeholder below.
				try {
					File fIcon = new File(item._strIconPath);
					bitmapIcon = BitmapFactory.decodeFile(fIcon.getAbsolutePath());
				}
				catch (Exception e) {
				}

				if (bitmapIcon == null)
					bitmapIcon = LastBitmapCache.getBitmapNotAvailable(_activity.getResources());

				ImageView imageView = (ImageView)row.findViewById(R.id.icon);
				imageView.setImageBitmap(bitmapIcon);
				
				TextView text1View = (TextView)row.findViewById(R.id.text1);
				text1View.setText(item._strText1);

				TextView text2View = (TextView)row.findViewById(R.id.text2);
				if (StringUtils.isEmpty(item._strText2))
					text2View.setVisibility(View.GONE);
				else {
					text2View.setText(item._strText2);
					text2View.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e) {
				Log.d(getClass().getSimpleName(), "row adapter exceptioned: " + e, e);
			}
			
			return row;
		}
	}
	
	/**
	 * Display a dialog prompting the user to select one of the provided items.  Not 
	 * to be confused with the built-in system "single-choice" list dialog.  This 
	 * widget is standard Android List with a layout containing text and an icon for
	 * each line item.  The icon (obtained from paths provided by callin code) is
	 * presumably a visual aid to helping the user identify the appropriate line
	 * item to select.
	 * 
	 * @param strTitle Title text of the dialog.
	 * @param strSelectionLabel 
	 *        Prompt/instructions for the user on what to select in the list.
	 * @param selections List of icon path, text1, and text2 to display in the list.
	 * @param callback
	 *        Callback interface implemented which gets informed when the user selects
	 *        an item or elects to cancel.
	 * @see CallbackInterface
	 * @see RecentListDialogUtils#askRecentListDialog(Activity, int, int, List, CallbackInterface)
	 */
	public static void askRecentListDialog(final Activity parent, String strTitle, String strSelectionLabel, final List<RecentListDialogUtils.IconTextItem> selections, final CallbackInterface callback) {
		// The generic question layout is reused: its question text is hidden and the label view
		// shows the selection prompt.
		View textEntryView = LayoutInflater.from(parent).inflate(R.layout.question_dialog, null);
		
		TextView view = (TextView)textEntryView.findViewById(R.id.question);
		view.setVisibility(View.GONE);

		view = (TextView)textEntryView.findViewById(R.id.last_exports_label);
		view.setText(strSelectionLabel);
		view.setVisibility(View.VISIBLE);
		
        ListView listView = (ListView)textEntryView.findViewById(android.R.id.list);
        // Rows take no focus and keep no checked state, so a single tap goes straight to
        // onItemClick.
        listView.setItemsCanFocus( false );
        listView.setChoiceMode( ListView.CHOICE_MODE_NONE );	
        listView.setAdapter(new IconTextArrayAdapter(parent, selections));	

        // The dialog is created before the item listener is attached because that listener needs
        // the final dlg reference to dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(parent)
        	.setTitle(strTitle)
            .setView(textEntryView)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// With no callback, cancelling just closes the dialog.
					if (callback == null)
						return;
					try {
						// Keeps the soft keyboard from popping up on the parent window once the
						// dialog is gone.
						parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);					
						callback.notifyCancel();
					}
					catch (Exception e) {
						Log.e(getClass().getSimpleName(), "cancel click exceptioned", e);
					}
				}
			})
            .create();
            
                    
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (callback != null) {
					try {
						parent.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);					
						callback.notifyOk(selections.get(position));
					}
					catch (Exception e) {
						Log.e(getClass().getSimpleName(), "item click exceptioned", e);
					}
				}
				// Runs even when the callback is null or threw, so a tap always closes the dialog.
				dlg.dismiss();			
			}
		});

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Suppress search key for this modal dialog
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
					return true;
				// Other keys, including back, keep their default handling.
				return false;
			}
		});

        
        dlg.show();
	}
	
	/**
	 * Convenience wrapper for typically static string ids having to be tediously
	 * obtained from package resources.
	 * 
	* @see RecentListDialogUtils#askRecentListDialog(Activity, String, String, List, CallbackInterface)
	 */
	public static void askRecentListDialog(Activity parent, int iResTitle, int iResSelectionLabel, final List<RecentListDialogUtils.IconTextItem> selections, final CallbackInterface callback) {
		// Resource text is turned into plain Strings, so any styling in the resources is dropped.
		String strTitle = parent.getResources().getText(iResTitle).toString();
		String strSelectionLabel = parent.getResources().getText(iResSelectionLabel).toString();
		askRecentListDialog(parent, strTitle, strSelectionLabel, selections, callback);
	}
}
