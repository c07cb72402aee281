/*
 * Lets the user edit a TimePreference with a TimePicker created in onCreateDialogView:
 * onBindDialogView loads the stored 'HH:mm' string into the picker, and onDialogClosed formats the
 * picker's hour and minute back into 'HH:mm'. The timePicker field links these calls, so the view
 * must be created before binding or closing reads it.
 */
package mx.braretra.marco.squareday.preference;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TimePicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimePreferenceDialogFragment extends PreferenceDialogFragmentCompat{

	private TimePicker timePicker;

	@Override
	public void onDialogClosed(boolean positiveResult) {
		Log.i("TimePref", "onDialogClosed");
		if(positiveResult) {
			TimePreference preference = (TimePreference) getPreference();
			int hour = timePicker.getCurrentHour();
			int minute = timePicker.getCurrentMinute();


			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			// HOUR_OF_DAY takes the picker's 0–23 hour, so hour 7 and minute 5 format as '07:05'.
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			String time = sdf.format(calendar.getTime());

			// The preference's change listener can reject the value; only an accepted time is
			// stored and persisted.
			if(preference.callChangeListener(time)) {
				preference.setTime(time);
			}
		}
	}

	@Override
	protected View onCreateDialogView(Context context) {
		timePicker = new TimePicker(context);
		return timePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		TimePreference preference = (TimePreference) getPreference();

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		calendar.clear();

		String time = preference.getTime();

		Date date;
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
			// A stored string that cannot be parsed falls back to the current time, so the picker
			// still opens on a valid hour and minute.
			date = new Date();
		}
		calendar.setTime(date);

		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}
}
