package com.dalrotor.androsensor;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference whose number is stored as an int: recordinterval (milliseconds) is read with
 * getInt everywhere.
 */
public class IntEditTextPreference extends EditTextPreference {

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedInt(defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue)));
	}

	/** Keeps 50 to 3600000 ms, the record intervals that onStartCommand takes from an SMS. */
	@Override
	protected boolean persistString(String value) {
		try {
			int interval = Integer.parseInt(value.trim());
			return interval >= 50 && interval <= 3600000 && persistInt(interval);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
