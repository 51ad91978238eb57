package com.obmetra.androidutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Options menus for screens without an action bar or menu key: the items of a menu resource are
 * shown as a pick list, and the chosen one goes to the activity's onOptionsItemSelected.
 */
public class KeyboardUtils {

	public static class CustomOptionsMenu {

		public static class CustomMenuItem {
			public int itemId;
			public String title;

			public CustomMenuItem(int itemId, String title) {
				this.itemId = itemId;
				this.title = title;
			}
		}

		/**
		 * The items about to be shown, in order; MenuEvents.onBeforeShow may add to them.
		 */
		public static class CustomMenus {
			List<CustomMenuItem> _items = new ArrayList<CustomMenuItem>();

			public void insertMenuItem(CustomMenuItem item, int index) {
				_items.add(Math.max(0, Math.min(index, _items.size())), item);
			}
		}

		public interface MenuEvents {
			void onBeforeShow(CustomMenus menus);
		}
	}

	static public void showOptionsMenu(Activity activity, int idTitle, int idMenu, Handler handler) {
		showOptionsMenu(activity, idTitle, idMenu, handler, null);
	}

	/**
	 * Shows the visible items of menu resource idMenu under title idTitle. The chosen item is
	 * passed to activity.onOptionsItemSelected, posted through handler when one is given.
	 */
	static public void showOptionsMenu(final Activity activity, int idTitle, int idMenu, final Handler handler, CustomOptionsMenu.MenuEvents events) {
		if (activity.isFinishing()) {
			return;
		}
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.getMenuInflater().inflate(idMenu, menu);
		showMenu(activity, activity.getString(idTitle), menu, handler, events);
	}

	/**
	 * Opens the activity's own options menu (its onCreateOptionsMenu) as the same pick list. The
	 * list is modal, so the menu button is pressed again only once it is closed.
	 */
	static public void toggleMenu(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		if (!activity.isFinishing() && activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu)) {
			showMenu(activity, null, menu, null, null);
		}
	}

	static void showMenu(final Activity activity, CharSequence title, final Menu menu, final Handler handler, CustomOptionsMenu.MenuEvents events) {
		final CustomOptionsMenu.CustomMenus menus = new CustomOptionsMenu.CustomMenus();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				menus._items.add(new CustomOptionsMenu.CustomMenuItem(item.getItemId(), String.valueOf(item.getTitle())));
			}
		}
		if (events != null) {
			events.onBeforeShow(menus);
		}

		String[] titles = new String[menus._items.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = menus._items.get(i).title;
		}
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setItems(titles, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					CustomOptionsMenu.CustomMenuItem chosen = menus._items.get(which);
					MenuItem item = menu.findItem(chosen.itemId);
					if (item == null) {
						item = menu.add(Menu.NONE, chosen.itemId, Menu.NONE, chosen.title);
					}
					final MenuItem itemSelected = item;
					Runnable r = new Runnable() {
						public void run() {
							activity.onOptionsItemSelected(itemSelected);
						}
					};
					if (handler != null) {
						handler.post(r);
					}
					else {
						r.run();
					}
				}
			})
			.show();
	}
}
