package com.dalrotor.androsensor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog has a checkbox per entry. The checked entry values are stored as
 * one string joined with "XXX", for example "accXXXgyrXXXloc".
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private static final String SEPARATOR = "XXX";
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] values = getEntryValues();
		// The stored string is split on the separator, so a value is checked only when it is
		// stored as a whole token.
		String stored = getValue();
		String[] tokens = stored == null ? new String[0] : stored.split(SEPARATOR);
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			for (String token : tokens) {
				if (token.equals(values[i].toString()))
					checked[i] = true;
			}
		}

		builder.setMultiChoiceItems(entries, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checked[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference.onDialogClosed is not called: it would store a single entry value.
		if (!positiveResult || checked == null)
			return;

		CharSequence[] values = getEntryValues();
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				if (joined.length() > 0)
					joined.append(SEPARATOR);
				joined.append(values[i]);
			}
		}

		String value = joined.toString();
		if (callChangeListener(value))
			setValue(value);
	}
}
