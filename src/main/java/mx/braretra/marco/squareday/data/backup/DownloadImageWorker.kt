/*
 * Downloads one pixel's image from the Drive backup into app-specific picture storage as a
 * WorkManager coroutine task. doWork reads the pixel id and year from the input data and loads the
 * pixel from the database. It then builds a dated progress message and promotes the worker to the
 * foreground with an ongoing notification before calling downloadPicture. That method writes the
 * restored image info back to the database, or clears it when the remote file returns HTTP 404.
 * Each outcome is reported by a toast posted on the main thread.
 */
package mx.braretra.marco.squareday.data.backup

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.google.api.client.http.HttpResponseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.DateUtils
import java.io.File

class DownloadImageWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {
    private val notificationManager =
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Set on each download run from getInstance(null); if that returns null, the download is
     * skipped silently.
     */
    private var driveBackupHelper: DriveBackupHelper? = null
    private val db: DatabaseManager? = DatabaseManager.getInstance(appContext)
    override suspend fun doWork(): Result {
        val pixelId = inputData.getInt(PIXEL_ID, -1)
        val year = inputData.getInt(SELECTED_YEAR, -1)
        // A missing key reads as -1, so the worker fails before any notification is posted.
        if (pixelId == -1 || year == -1) return Result.failure()
        val pixel = db?.queryPixelById(pixelId, year)
        // If the pixel is not found, the date falls back to time 0 and the message shows the epoch
        // date.
        val message = String.format(
            applicationContext.getString(
                R.string.download_progress_message,
                DateUtils.getDateCapitalized(
                    DateFormat.format(
                        applicationContext.getString(
                            R.string.display_date_2
                        ),
                        pixel?.timeInMillis ?: 0
                    )
                )
            )
        )
        // For example, year 2023 and pixel 45 give 2023045, which stays distinct per pixel and
        // year while pixel ids are below 1000.
        val notificationId = year * 1000 + pixelId
        val foregroundInfo = createForegroundInfo(message, notificationId)
        // Called before the download so the long network transfer runs as foreground work.
        setForeground(foregroundInfo)
        downloadPicture(pixel, year)
        // Reported as success even when the download was skipped or failed, so WorkManager does
        // not retry.
        return Result.success()
    }

    private suspend fun downloadPicture(pixel: Pixel?, year: Int) {
        driveBackupHelper = DriveBackupHelper.getInstance(null)
        if (pixel == null || driveBackupHelper == null) return
        try {
            val folder = File(applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/PixelYear")
            folder.mkdirs()
            // await suspends until the Drive task completes; a failed task throws into the catch
            // block below.
            val restoredPixel = driveBackupHelper?.restoreImage(pixel, folder)?.await()
            Log.i(TAG, "Image downloaded. ${restoredPixel?.imagePath}")
            // A null result skips the database update, but the success toast below is still shown.
            if (restoredPixel != null) {
                Log.i(TAG, "Updating db. $restoredPixel")
                db?.updateImageInfo(restoredPixel, year)
            }
            // Toasts must be shown from the main thread, so the call switches dispatchers.
            withContext(Dispatchers.Main) {
                Toast.makeText(applicationContext, R.string.download_picture_success, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't download picture.", e)
            // For other HTTP status codes, only the log entry above is written.
            if (e is HttpResponseException) {
                // The image no longer exists remotely: clear the local image info
                if (e.statusCode == 404) {
                    try {
                        // A null path becomes an empty file name. A SecurityException is ignored
                        // so the database is still cleared.
                        File(pixel.imagePath ?: "").delete()
                    } catch (ignore: SecurityException) {
                    }
                    // The image fields are reset before updateImageInfo so the stored pixel no
                    // longer points to a missing file or Drive id.
                    pixel.imagePath = null
                    pixel.imageDriveFileId = null
                    pixel.imageLastUpdated = 0
                    pixel.imageSize = 0
                    Log.i(TAG, "Updating db. $pixel")
                    db?.updateImageInfo(pixel, year)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(applicationContext, R.string.download_picture_error, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, R.string.download_picture_error_2, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun createForegroundInfo(progress: String, id: Int): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, the channel must exist before a notification posted to it can
            // appear.
            createChannel()
        }
        val notification =
            NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(progress)
                .setContentText(applicationContext.getString(R.string.download_notification_title))
                .setSmallIcon(R.drawable.ic_cloud_download)
                .setProgress(100, 10, true)
                .setOngoing(true)
                .build()
        // The notification is posted and returned under the same id, so the foreground
        // notification replaces this one instead of duplicating it.
        notificationManager.notify(id, notification)
        return ForegroundInfo(id, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = applicationContext.getString(R.string.channel_name)
            val descriptionText = applicationContext.getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = descriptionText
            mChannel.lightColor = Color.GREEN
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val nm = applicationContext.getSystemService(NotificationManager::class.java)
            // Creating a channel whose id already exists does not reset it, so repeated runs are
            // harmless.
            nm.createNotificationChannel(mChannel)
        }
    }

    companion object {
        const val TAG = "DownloadImageWorker"
        const val CHANNEL_ID = "download_picture_service"
        /**
         * Input data keys for doWork; both must be set by whoever enqueues this worker.
         */
        const val PIXEL_ID = "pixel_id"
        const val SELECTED_YEAR = "year"
    }
}
