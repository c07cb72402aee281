/*
 * Shows the general preferences from XML, keeps the alarm time preference's summary set to its
 * stored time, and reschedules the reminder alarm when the notification switch or the alarm time
 * changes. The change listener is registered in onStart and removed in onStop, so changes made
 * while the fragment is stopped cause no rescheduling, toasts or summary updates. When
 * notifications are on, a toast confirms the alarm time. TimePreference dialogs are built here,
 * and other preference dialogs go to the base class.
 */
package mx.braretra.marco.squareday

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import mx.braretra.marco.squareday.preference.TimePreference
import mx.braretra.marco.squareday.preference.TimePreferenceDialogFragment
import mx.braretra.marco.squareday.reminders.AlarmReceiver

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_general)


        // With a null context the lookup uses an empty key, and no summary is set.
        val timePreference = findPreference<TimePreference>(context?.getString(R.string.pref_alarm_key) ?: "")
        if (timePreference != null) {
            timePreference.summary = timePreference.time
        }
    }

    override fun onStop() {
        super.onStop()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val context = context
        // Check if the notifications setting or the alarm time was changed
        if (key == getString(R.string.pref_enable_notifications_key) || key == getString(R.string.pref_alarm_key)) {
            // Update scheduled alarm with new preferences
            AlarmReceiver.scheduleAlarm(context)

            // Reference for SharedPreferences
            val isNotificationEnabledKey = context?.getString(R.string.pref_enable_notifications_key)
            val alarmTimeKey = context?.getString(R.string.pref_alarm_key)
            // This shadows the listener's sharedPreferences parameter and reads the default
            // preferences again.
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing value reads as false, so no toast is shown.
            val isNotificationEnabled = sharedPreferences.getBoolean(isNotificationEnabledKey, false)

            // If notifications are enabled, display a Toast with the alarm time
            if (isNotificationEnabled) {
                val defaultTime = context?.resources?.getString(R.string.pref_alarm)
                // Falls back to the pref_alarm resource, then to "20:00" if getString returns
                // null; for example, a stored "07:30" parses and formats back as "07:30".
                val currentTime = sharedPreferences.getString(alarmTimeKey, defaultTime) ?: "20:00"
                // Parse the time text to java.util.Date type
                val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                var alarmTime: Date? = null
                try {
                    // A parse failure leaves alarmTime null, so no toast is shown.
                    alarmTime = simpleDateFormat.parse(currentTime)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

                // Display the set alarm time
                if (context != null) {
                    // Returning here also skips the summary refresh below.
                    if (alarmTime != null) {
                        val formattedTime = simpleDateFormat.format(alarmTime)
                        Toast.makeText(context, context.getString(R.string.reminder_toast, formattedTime), Toast.LENGTH_LONG).show()
                    } else return
                }
            }
        }

        // The summary refresh runs for any changed key, not only the two checked above.
        var preference: Preference? = null
        if (key != null) {
            preference = findPreference(key)
        }
        if (null != preference) {
            // Only TimePreference summaries are updated; other types keep their summaries.
            if (preference is TimePreference) {
                preference.summary = preference.time
            }
        }
    }

    /**
     * TimePreference gets its own dialog here; every other type falls through to the base
     * implementation.
     */
    override fun onDisplayPreferenceDialog(preference: Preference?) {
        var dialogFragment: DialogFragment? = null
        if (preference is TimePreference) {
            dialogFragment = TimePreferenceDialogFragment()
            val bundle = Bundle()
            // The preference key is stored in the dialog's arguments under "key".
            bundle.putString("key", preference.key)
            dialogFragment.arguments = bundle
        }
        if (dialogFragment != null) {
            // Sets this fragment as the dialog's target, with request code 0.
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(parentFragmentManager,
                    "android.support.v7.preference.PreferenceFragment.DIALOG")
        } else {
            // Used for every preference that is not a TimePreference.
            super.onDisplayPreferenceDialog(preference)
        }
    }

}
