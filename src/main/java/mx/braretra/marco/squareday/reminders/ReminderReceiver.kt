/*
 * Handles the reminder alarm: it first re-arms the next alarm, then looks up today's pixel in this
 * year's table and, if that pixel has no moods, posts a high-priority notification. Tapping the
 * notification opens NewPixelActivity with the pixel attached, and a second action opens
 * MainActivity. Both intents carry the notification flag extra. On API 26 and later a channel is
 * registered before each post.
 */
package mx.braretra.marco.squareday.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import mx.braretra.marco.squareday.MainActivity
import mx.braretra.marco.squareday.NewPixelActivity
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.utils.Constants

class ReminderReceiver : BroadcastReceiver() {

    /**
     * Assigned from DatabaseManager.getInstance at the start of each onReceive and read only
     * within that call.
     */
    private var dbManager: DatabaseManager? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Rescheduling comes first so the daily chain continues whether or not a notification is
        // posted below.
        AlarmReceiver.scheduleAlarm(context)
        val calendar = Calendar.getInstance()
        // The day of year, 1 on January 1st, serves as the pixel id within the year's table.
        val dayOfYear = calendar[Calendar.DAY_OF_YEAR]
        val year = calendar[Calendar.YEAR]
        dbManager = DatabaseManager.getInstance(context)
        // A notification is posted only when this year's table exists and today's pixel has an
        // empty moods list; a missing pixel posts nothing.
        if (dbManager != null && dbManager!!.hasTable(year)) {
            val pixel = dbManager?.getPixelById(dayOfYear, year)
            if (pixel != null) {
                val moods = pixel.moods
                if (moods.isEmpty()) {
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val pixelIntent = Intent(context, NewPixelActivity::class.java)
                    pixelIntent.putExtra(Constants.NOTIFICATION_EXTRA, true)
                    pixelIntent.putExtra(Constants.PIXEL_EXTRA, pixel)
                    val mainIntent = Intent(
                        context,
                        MainActivity::class.java
                    )
                    mainIntent.putExtra(Constants.NOTIFICATION_EXTRA, true)
                    // Request codes 0 and 1, together with the different target activities, keep
                    // the two PendingIntents apart. FLAG_CANCEL_CURRENT drops any earlier matching
                    // one, so the extras written here, including today's pixel, are the ones
                    // delivered.
                    val viewAllPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        mainIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    val registerDayPendingIntent = PendingIntent
                        .getActivity(
                            context,
                            1,
                            pixelIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                    // Runs on every post; registering an id that already exists keeps the user's
                    // settings for that channel.
                    createNotificationChannel(context)
                    val dayOfWeek =
                        SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())
                    var greetings = context.resources.getStringArray(R.array.greetings_array)
                    // Picks one greeting uniformly at random; the array must hold at least one
                    // entry or nextInt throws.
                    val greeting = greetings[Random().nextInt(greetings.size)]
                    // Tapping the body and tapping the register action both fire
                    // registerDayPendingIntent, and setAutoCancel dismisses the notification on
                    // tap.
                    val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.notification_text, dayOfWeek))
                        .setContentText(greeting)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(registerDayPendingIntent)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .addAction(
                            android.R.drawable.ic_menu_my_calendar,
                            context.getString(R.string.action_view_all),
                            viewAllPendingIntent
                        )
                        .addAction(
                            android.R.drawable.ic_menu_day,
                            context.getString(R.string.action_register_day),
                            registerDayPendingIntent
                        )
                        .build()
                    // Because the id is fixed, a new reminder replaces one still showing instead
                    // of stacking.
                    notificationManager.notify(Constants.NOTIFICATION_ID, notification)
                }
            }
        }
    }

    private fun createNotificationChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.channel_name)
            val description = context.getString(R.string.channel_description)
            // High importance is what makes the reminder pop up on API 26+, where the channel's
            // importance takes the place of the builder's priority.
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.enableLights(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.setShowBadge(true)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(
                NotificationManager::class.java
            )
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    companion object {
        /**
         * The builder and the channel must use the same id; a different id would register a
         * separate channel with fresh user settings.
         */
        private const val CHANNEL_ID = "pixel_reminder_service"
    }
}
