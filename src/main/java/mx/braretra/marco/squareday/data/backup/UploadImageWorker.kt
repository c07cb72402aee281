/*
 * Runs as a WorkManager coroutine job that reads a pixel id and year from its input data and loads
 * that pixel from the database. It then posts an ongoing foreground notification titled with the
 * pixel's date and uploads the pixel's image through DriveBackupHelper. On a successful upload it
 * stores the returned Drive info; if the upload throws, it clears the pixel's Drive file id and
 * stores that instead. Either way it shows a toast on the main thread, and doWork returns failure
 * only when an input key is missing.
 */
package mx.braretra.marco.squareday.data.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.DateUtils

class UploadImageWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Stays null until uploadPicture fetches the shared instance.
     */
    private var mDriveBackupHelper : DriveBackupHelper? = null
    private val notificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val db: DatabaseManager? = DatabaseManager.getInstance(appContext)

    override suspend fun doWork(): Result {
        // -1 is the default for an absent key, so a missing id or year ends the work with failure
        // before any notification is posted.
        val pixelId = inputData.getInt(PIXEL_ID, -1)
        val year = inputData.getInt(SELECTED_YEAR, -1)

        if (pixelId == -1 || year == -1) {
            return Result.failure()
        }

        // When db or the query yields null, the date below falls back to epoch millis 0, and
        // uploadPicture returns early while doWork still reports success.
        val pixel: Pixel? = db?.queryPixelById(pixelId, year)

        val displayDate = DateFormat.format(applicationContext.getString(R.string.display_date_2),
            pixel?.timeInMillis ?: 0)
        val displayDateUpperCase = DateUtils.getDateCapitalized(displayDate)

        val title = applicationContext.getString(R.string.upload_progress_message, displayDateUpperCase)
        val progress = String.format(title)

        // Notification id combines year and pixel id
        val foregroundInfo = createForegroundInfo(progress, pixelId + (year * 1000))

        // Called before the upload so the upload runs as foreground work with the notification
        // already shown.
        setForeground(foregroundInfo)
        uploadPicture(pixel, year)

        return Result.success()
    }

    suspend fun uploadPicture(pixel: Pixel?, selectedYear: Int) {
        mDriveBackupHelper = DriveBackupHelper.getInstance(null)

        // Returns silently, so the caller still returns success.
        if (pixel == null || mDriveBackupHelper == null) return

        try {
            // await suspends until the returned Task completes; a failed Task throws, which lands
            // in the catch block.
            val updatedPixel = mDriveBackupHelper?.backupImage(pixel)?.await()
            Log.i(TAG, "Picture uploaded. $updatedPixel")
            if (updatedPixel != null) {
                Log.i(TAG, "Updating db. $updatedPixel")
                db?.updateDriveInfo(updatedPixel, selectedYear)
            }
            // Toasts must be shown from the main thread, so the call is switched off the worker's
            // dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, R.string.upload_picture_success, Toast.LENGTH_LONG)
                    .show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't upload picture.", e)
            // Clearing the id before saving makes the stored pixel record no Drive copy for this
            // image.
            pixel.imageDriveFileId = null
            Log.i(TAG, "Updating db. $pixel")
            db?.updateDriveInfo(pixel, selectedYear)
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, R.string.upload_picture_error, Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun createForegroundInfo(progress: String, notificationId: Int): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(progress)
            .setContentText(applicationContext.getString(R.string.upload_notification_title))
            .setSmallIcon(R.drawable.ic_cloud_upload)
            .setProgress(100, 10, true)
            .setOngoing(true)
            .build()
        // Posts right away under the same id the ForegroundInfo uses, so for pixelId 5 and year
        // 2023 both refer to notification 2023005.
        notificationManager.notify(notificationId, notification)

        return ForegroundInfo(notificationId, notification)
    }

    private fun createChannel() {
        // Create a Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationContext.getString(R.string.channel_name)
            val description = applicationContext.getString(R.string.channel_description)
            // Runs on every upload; registering an existing channel id again does not change its
            // importance.
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            channel.description = description
            channel.lightColor = Color.GREEN
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // Register channel with system. You can't change the importance or other notification
            // behaviors after this.
            val notificationManager =
                applicationContext.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * PIXEL_ID and SELECTED_YEAR are the input-data keys doWork reads; the code that enqueues this
     * worker must use the same keys.
     */
    companion object {
        const val TAG = "UploadImageWorker"
        const val SELECTED_YEAR = "year"
        const val PIXEL_ID = "pixel_id"
        const val CHANNEL_ID = "upload_picture_service"
    }

}
