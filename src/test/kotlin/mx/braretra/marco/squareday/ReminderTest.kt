/*
 * Drives the daily reminder end to end under Robolectric: the settings switch and time picker, the
 * alarm they put into AlarmManager, the notification that the alarm's broadcast posts, and the
 * receivers that reschedule it on boot or package update. Tests read alarms through nextAlarm,
 * which also checks that the alarm is an RTC_WAKEUP broadcast to ReminderReceiver. They fire
 * alarms through fireAlarm, which cancels before sending, so a later nextAlarm sees only what the
 * receiver scheduled again. The helpers are getters, so each use fetches the current preferences
 * and system services of the test application, and startHost runs before every test.
 */
package mx.braretra.marco.squareday

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.reminders.AlarmReceiver
import mx.braretra.marco.squareday.reminders.ReminderReceiver
import mx.braretra.marco.squareday.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Preference keys come from string resources, so these getters match whatever keys the
     * settings screen uses.
     */
    private val enabledKey get() = app.getString(R.string.pref_enable_notifications_key)
    private val timeKey get() = app.getString(R.string.pref_alarm_key)

    @Before
    fun setUp() = startHost()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Trigger time of the scheduled reminder alarm (an RTC_WAKEUP broadcast to ReminderReceiver), or null. */
    private fun nextAlarm(): Long? {
        // Returns null when nothing is scheduled, which is how the tests show that a reminder was
        // turned off or never set.
        val alarm = shadowOf(alarmManager).peekNextScheduledAlarm() ?: return null
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        return alarm.triggerAtTime
    }

    /** [at] is the next [hhmm] to come: within the coming day, on the minute. */
    private fun assertNextOccurrence(hhmm: String, at: Long?) {
        val now = System.currentTimeMillis()
        assertNotNull(at)
        // The lower bound allows one minute in the past, for a time equal to the current minute.
        // The upper bound is one day, so 20:00 checked at 21:15 must be tomorrow's 20:00, 22h45m
        // ahead.
        assertTrue("$at not within a day after $now", at!! > now - 60_000 && at <= now + 24 * 3600_000L)
        // Seconds and milliseconds must be zero, so the alarm lands exactly on the minute in the
        // default time zone.
        assertEquals("$hhmm:00.000", SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(at))
    }

    /** Fires the scheduled alarm as the system would: it is gone, then its broadcast is sent. */
    private fun fireAlarm() {
        val operation = shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!
        // Cancelling first removes the fired alarm, so any alarm found afterwards must have been
        // scheduled by the receiver itself.
        alarmManager.cancel(operation)
        operation.send()
        // Idling the main looper delivers the broadcast and runs whatever the receiver posts.
        idle()
    }

    /**
     * single() fails unless the activity holds exactly one SettingsFragment.
     */
    private fun settingsOf(activity: SettingsActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()

    private fun clickPreference(fragment: SettingsFragment, key: String) {
        val list = fragment.listView
        val adapter = list.adapter as PreferenceGroupAdapter
        // first() throws when no row has the key. The index found is an adapter position, which
        // the view holder lookup turns into the row that was laid out.
        val position = (0 until adapter.itemCount).first { adapter.getItem(it)?.key == key }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun findPicker(v: View): TimePicker? {
        // Depth-first search of the dialog's view tree; the first TimePicker found is returned, or
        // null when there is none.
        if (v is TimePicker) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findPicker(v.getChildAt(i))?.let { return it }
        return null
    }

    @Test
    fun settingsTurnOnMoveAndTurnOffTheReminder() {
        val main = launch(MainActivity::class.java)
        // The settings menu item starts SettingsActivity, and launching with that exact started
        // intent reproduces the navigation.
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val fragment = settingsOf(launch(SettingsActivity::class.java, shadowOf(main).nextStartedActivity))

        // Turning the switch on schedules the default time, 20:00, and reports it in a toast.
        clickPreference(fragment, enabledKey)
        assertNextOccurrence("20:00", nextAlarm())
        assertEquals("Reminder set for 20:00", ShadowToast.getTextOfLatestToast())

        clickPreference(fragment, timeKey)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val picker = findPicker(dialog.window!!.decorView)!!
        // The picker opens on the stored hour; 7 and 5 are then saved as the zero-padded string
        // "07:05".
        assertEquals(20, picker.hour)
        picker.hour = 7
        picker.minute = 5
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("07:05", prefs.getString(timeKey, null))
        assertEquals("07:05", fragment.findPreference<Preference>(timeKey)!!.summary)
        assertNextOccurrence("07:05", nextAlarm())
        assertEquals("Reminder set for 07:05", ShadowToast.getTextOfLatestToast())

        // A second click turns the switch off, which must leave no alarm behind.
        clickPreference(fragment, enabledKey)
        assertNull(nextAlarm())
    }

    @Test
    fun reminderNotifiesOnlyWhileTodayHasNoMood() {
        // Writing the preference directly and calling scheduleAlarm skips the settings screen.
        prefs.edit().putBoolean(enabledKey, true).commit()
        AlarmReceiver.scheduleAlarm(app)
        fireAlarm()

        val posted = notifications.allNotifications.single()
        // The title names today's full weekday in the default locale.
        val weekday = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())
        assertEquals("How was your $weekday?", posted.extras.getCharSequence("android.title").toString())
        val greeting = posted.extras.getCharSequence("android.text").toString()
        // The body may be any entry of the greetings array, so only membership is checked.
        assertTrue(greeting, app.resources.getStringArray(R.array.greetings_array).contains(greeting))
        assertEquals(listOf("View all", "Add today"), posted.actions.map { it.title.toString() })
        val viewAll = shadowOf(posted.actions[0].actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, viewAll.component?.className)
        assertTrue(viewAll.getBooleanExtra(Constants.NOTIFICATION_EXTRA, false))
        val registerDay = shadowOf(posted.actions[1].actionIntent).savedIntent
        assertEquals(NewPixelActivity::class.java.name, registerDay.component?.className)
        val today = Calendar.getInstance()
        // The Add today action carries a Pixel whose id is today's day of year.
        assertEquals(today[Calendar.DAY_OF_YEAR], registerDay.getParcelableExtra<Pixel>(Constants.PIXEL_EXTRA)!!.id)
        // Firing reschedules the same time for the next day.
        assertNextOccurrence("20:00", nextAlarm())

        // Opening the app from the View all action clears the notification. Firing again posts a
        // fresh one, and opening the Add today screen clears that one too.
        launch(MainActivity::class.java, viewAll)
        assertTrue(notifications.allNotifications.isEmpty())
        fireAlarm()
        assertEquals(1, notifications.allNotifications.size)
        launch(NewPixelActivity::class.java, registerDay)
        assertTrue(notifications.allNotifications.isEmpty())

        val db = DatabaseManager.getInstance(app)
        val year = today[Calendar.YEAR]
        runBlocking {
            // insertMood returns the row id as a Long. Today's pixel is then given that single
            // mood, so the day counts as recorded.
            val id = db.insertMood("Good", "#00ff00", 4, year).toInt()
            db.updatePixel(db.getPixelById(today[Calendar.DAY_OF_YEAR], year)!!.copy(moods = listOf(Mood(id, "Good", "#00ff00", 4))), year)
        }
        // With today recorded, firing posts nothing but still reschedules 20:00.
        fireAlarm()
        assertTrue(notifications.allNotifications.isEmpty())
        assertNextOccurrence("20:00", nextAlarm())
    }

    @Test
    fun bootAndPackageReplacedRescheduleOtherActionsDoNothing() {
        prefs.edit().putBoolean(enabledKey, true).putString(timeKey, "06:30").commit()
        // ACTION_TIME_CHANGED sent straight to AlarmReceiver must schedule nothing.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setClass(app, AlarmReceiver::class.java))
        idle()
        assertNull(nextAlarm())
        // Boot completion and package replacement, each sent to the package, must schedule the
        // stored 06:30.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idle()
            assertNextOccurrence("06:30", nextAlarm())
            // Cancelling after each action makes the next iteration prove its own scheduling.
            alarmManager.cancel(shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!)
        }
    }

    @Test
    fun alarmIsTheNextStoredTimeAndAnUnparsableTimeKeepsIt() {
        prefs.edit().putBoolean(enabledKey, true).commit()
        // 00:00 has passed today, so it moves to tomorrow; 23:59 is still to come today
        for (time in listOf("00:00", "23:59")) {
            prefs.edit().putString(timeKey, time).commit()
            AlarmReceiver.scheduleAlarm(app)
            assertNextOccurrence(time, nextAlarm())
        }
        val before = nextAlarm()
        // An unparsable time string leaves the 23:59 alarm in place rather than clearing or moving
        // it.
        prefs.edit().putString(timeKey, "half past six").commit()
        AlarmReceiver.scheduleAlarm(app)
        assertEquals(before, nextAlarm())
    }

    @Test
    fun timePreferenceStoresItsDefaultAndKeepsAStoredTime() {
        // Opening settings on fresh preferences writes the default 20:00 and shows it as the
        // summary.
        val fresh = settingsOf(launch(SettingsActivity::class.java))
        assertEquals("20:00", prefs.getString(timeKey, null))
        assertEquals("20:00", fresh.findPreference<Preference>(timeKey)!!.summary)

        // A time that is already stored survives the next launch of the screen unchanged.
        prefs.edit().putString(timeKey, "07:30").commit()
        val stored = settingsOf(launch(SettingsActivity::class.java))
        assertEquals("07:30", prefs.getString(timeKey, null))
        assertEquals("07:30", stored.findPreference<Preference>(timeKey)!!.summary)
    }
}
