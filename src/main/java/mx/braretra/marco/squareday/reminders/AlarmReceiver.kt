/*
 * Keeps one reminder alarm armed that broadcasts to ReminderReceiver at the hour and minute stored
 * in preferences, or cancels it when notifications are disabled. onReceive re-arms it after a
 * reboot or an app update, because the system drops alarms on reboot. Each alarm fires once, and
 * ReminderReceiver calls scheduleAlarm again when it runs, which turns the one-shot alarm into a
 * daily chain.
 */
package mx.braretra.marco.squareday.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import mx.braretra.marco.squareday.R

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action
            || Intent.ACTION_MY_PACKAGE_REPLACED == intent.action
        ) {
            scheduleAlarm(context)
        }
    }

    companion object {
        private val TAG = AlarmReceiver::class.java.simpleName
        private const val CUSTOM_INTENT = "mx.braretra.squareday.intent.action.ALARM"

        @JvmStatic
        fun scheduleAlarm(context: Context?) {
            val alarmManager = AlarmManagerProvider.getAlarmManager(context)
            val enableNotificationsPreferenceKey =
                context?.getString(R.string.pref_enable_notifications_key)
            val alarmPreferenceKey = context?.getString(R.string.pref_alarm_key)
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val notificationsActivated = sharedPrefs.getBoolean(
                enableNotificationsPreferenceKey, false
            )
            val intent = Intent(context, ReminderReceiver::class.java)
            intent.action = CUSTOM_INTENT
            // Every call uses the same target, action and request code 0, so this always resolves
            // to the same PendingIntent. Setting an alarm with it replaces the earlier alarm, and
            // cancel removes it.
            val pending =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            if (notificationsActivated) {
                val startCal = Calendar.getInstance()
                try {
                    val prefCal = Calendar.getInstance()
                    val defaultValue = context?.resources?.getString(R.string.pref_alarm)

                    // Falls back to "20:00" only when both the stored value and the resource
                    // default are null.
                    val time =
                        sharedPrefs?.getString(alarmPreferenceKey, defaultValue)
                            ?: "20:00"
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                    // Parsing "HH:mm" gives a date on the epoch day, and only its hour and minute
                    // are copied onto today's calendar below.
                    val parsedDate = timeFormat.parse(time)
                    prefCal.time = parsedDate ?: return
                    val prefHour = prefCal[Calendar.HOUR_OF_DAY]
                    val prefMin = prefCal[Calendar.MINUTE]
                    startCal[Calendar.HOUR_OF_DAY] = prefHour
                    startCal[Calendar.MINUTE] = prefMin
                    startCal[Calendar.SECOND] = 0
                    startCal[Calendar.MILLISECOND] = 0
                } catch (e: ParseException) {
                    Log.w(TAG, "Unable to determine alarm start time", e)
                    return
                }
                val now = Calendar.getInstance()
                // Example: at 21:15 with a 20:00 preference, the alarm moves to 20:00 tomorrow; at
                // 19:00 it stays today.
                if (now.after(startCal)) {
                    startCal.add(Calendar.DATE, 1)
                }
                // From API 23 the alarm may fire during Doze. From API 19 plain set is inexact, so
                // setExact is used to keep the chosen minute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, startCal.timeInMillis, pending
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, startCal.timeInMillis, pending)
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, startCal.timeInMillis, pending)
                }
            } else {
                // Disable the pending alarm
                alarmManager.cancel(pending)
            }
        }
    }
}
