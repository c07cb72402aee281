/*
 * Gets the system alarm service from a context, cast to AlarmManager.
 */
package mx.braretra.marco.squareday.reminders

import android.app.AlarmManager
import android.content.Context

object AlarmManagerProvider {
    fun getAlarmManager(context: Context?): AlarmManager {
        return context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
