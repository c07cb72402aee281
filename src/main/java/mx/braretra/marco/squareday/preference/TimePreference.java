package mx.braretra.marco.squareday.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A {@link DialogPreference} that displays a
 * {@link android.widget.TimePicker} in a dialog and
 * returns a time (24-hour format).
 *
 * This preference will store a string into the SharedPreferences -> 'HH:mm'.
 */

public class TimePreference extends DialogPreference {
	/**
	 * The currently set time.
	 */
	private String mTime;

	/**
	 * @param context The context of the preference
	 * @param attrs The attributes of the XML tag that is inflating the preference.
	 * @see android.R.attr#dialogPreferenceStyle
	 */
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the time selected.
	 * @return the time selected ('HH:mm').
	 */
	public String getTime() {
		return mTime;
	}

	/**
	 * Saves the time to the {@link android.content.SharedPreferences}
	 * @param time The time to save ('HH:mm').
	 */
	public void setTime(String time) {
		mTime = time;
		// This persists on every call, so onSetInitialValue also writes the starting value back to
		// storage.
		persistString(time);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The android:defaultValue attribute is read as a string and is expected in 'HH:mm'.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		// Used only when the XML gives no default. A value already persisted wins over either one.
		String default_time = "20:00";
		if(defaultValue != null) default_time = defaultValue.toString();
		setTime(getPersistedString(default_time));
	}
}
