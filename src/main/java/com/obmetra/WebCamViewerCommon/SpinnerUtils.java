package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinners whose items are labelled values, loaded from a pair of string arrays.
 */
public class SpinnerUtils {

	/**
	 * One item: shown by its label, stored by its value.
	 */
	public static class Option<T> {
		public T value;
		public String label;

		public Option(String label, T value) {
			this.label = label;
			this.value = value;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Pairs the labels of idEntries with the values of idValues, each value parsed as clsValue
	 * (String, or a class with a static valueOf(String) such as Integer).
	 */
	static public <T> List<Option<T>> loadSpinnerOptions(Context ctx, int idEntries, int idValues, Class<T> clsValue) {
		Resources res = ctx.getResources();
		String[] entries = res.getStringArray(idEntries);
		String[] values = res.getStringArray(idValues);
		List<Option<T>> options = new ArrayList<Option<T>>();
		for (int i = 0; i < entries.length && i < values.length; i++) {
			options.add(new Option<T>(entries[i], parseValue(values[i], clsValue)));
		}
		return options;
	}

	static <T> T parseValue(String strValue, Class<T> clsValue) {
		if (clsValue == String.class) {
			return clsValue.cast(strValue);
		}
		try {
			return clsValue.cast(clsValue.getMethod("valueOf", String.class).invoke(null, strValue.trim()));
		}
		catch (Exception e) {
			throw new IllegalArgumentException("cannot parse " + strValue + " as " + clsValue.getSimpleName(), e);
		}
	}

	/**
	 * Selects the option whose value equals value; the selection stays when none does.
	 */
	static public void selectSpinnerValue(Spinner spinner, Object value) {
		SpinnerAdapter adapter = spinner.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Option && ((Option<?>) item).value != null && ((Option<?>) item).value.equals(value)) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * The value of the selected option, or null when nothing is selected.
	 */
	static public Object getSpinnerValue(Spinner spinner) {
		Object item = spinner.getSelectedItem();
		return item instanceof Option ? ((Option<?>) item).value : null;
	}
}
