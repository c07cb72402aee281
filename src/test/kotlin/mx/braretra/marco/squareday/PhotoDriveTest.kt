/*
 * Tests photo upload to Drive and download from it, in both PixelDetailActivity and
 * NewPixelActivity, on the base's per-test Drive folder. dayWithPhoto saves day 1 with the first
 * preset mood and a photo path, copying a drawable from the source tree there when onDisk is set.
 * uploadPhotoToDrive puts the same bytes on Drive first for the download tests. Each flow presses
 * the sign-in rationale dialog, answers the sign-in, checks the size shown in the confirmation,
 * and presses it. It then waits for the database or the file to change. assertUploaded checks that
 * exactly one day1.png sits in the backup folder and that the day links to it.
 */
package mx.braretra.marco.squareday

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.google.api.client.http.FileContent
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.model.Pixel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoDriveTest : DriveTestBase() {

    /**
     * Resolved against the working directory the tests run in.
     */
    private val png = File("src/main/res/drawable/icon_5g.png")
    /**
     * The path where the app keeps day 1's photo.
     */
    private val photo: File
        get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "PixelYear/day1.png")

    /** Day 1 with a mood and a photo path; the file is there only when [onDisk]. */
    private fun dayWithPhoto(onDisk: Boolean, driveId: String? = null): Intent {
        runBlocking { db.insertPredefinedMoods(year) }
        val mood = runBlocking { db.queryAllMoods(year) }[0]
        // copyTo throws if the target already exists, so each test calls this once.
        if (onDisk) png.copyTo(photo)
        savePixel(pixel(1).apply {
            moods = listOf(mood); imagePath = photo.path; imageSize = png.length(); imageDriveFileId = driveId
        })
        // The stored row is read back and passed as the activity's pixel_extra.
        return Intent().putExtra("pixel_extra", pixel(1) as android.os.Parcelable)
    }

    private fun uploadPhotoToDrive() = drive.files().create(
        com.google.api.services.drive.model.File().setName("day1.png"), FileContent("image/*", png)).execute().id

    private fun assertUploaded() {
        val stored = pixel(1)
        val file = driveFiles("name = 'day1.png' and '${driveFolder().id}' in parents").single()
        assertEquals(file.id, stored.imageDriveFileId)
        // The Drive size matches the local file, so the whole photo went up.
        assertEquals(png.length(), file.getSize())
        assertTrue(stored.imageLastUpdated > 0)
    }

    @Test
    fun detailUploadsThePhotoAfterSignIn() {
        val activity = launch(PixelDetailActivity::class.java, dayWithPhoto(onDisk = true))
        val upload = activity.findViewById<View>(R.id.detailUploadPhotoButton)
        waitRunning { upload.visibility == View.VISIBLE }
        upload.performClick()
        // The first tap asks for sign-in with a rationale dialog; the upload confirmation only
        // follows once an account comes back.
        assertEquals(string(R.string.signin_dialog_rationale), latestMessage())
        pressLatest()
        answerSignIn(activity)
        // The confirmation shows the size in bytes, as png.length() followed by B.
        assertEquals(string(R.string.upload_image_confirmation_rationale, "${png.length()} B"), latestMessage())
        pressLatest()
        waitRunning { pixel(1).imageDriveFileId?.isNotEmpty() == true }
        assertUploaded()
    }

    @Test
    fun newPixelUploadsThePhotoOnSave() {
        val activity = launch(NewPixelActivity::class.java, dayWithPhoto(onDisk = true))
        val box = activity.findViewById<CheckBox>(R.id.newPixelUploadPicture)
        waitRunning { box.visibility == View.VISIBLE }
        // Ticking the box makes the save ask for sign-in first.
        box.performClick()
        activity.findViewById<View>(R.id.newPixelSaveButton).performClick()
        pressLatest()
        answerSignIn(activity, null)
        // A cancelled sign-in shows the sign-in error toast, and a second save asks again.
        assertEquals(string(R.string.sign_in_error), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.newPixelSaveButton).performClick()
        pressLatest()
        answerSignIn(activity)
        // After sign-in, the box label shows the account email.
        assertEquals(string(R.string.new_pixel_upload_picture_email, "me@example.com"), box.text)
        assertEquals(string(R.string.upload_image_confirmation_rationale, "${png.length()} B"), latestMessage())
        pressLatest()
        waitRunning { pixel(1).imageDriveFileId?.isNotEmpty() == true }
        // By the time the Drive id is stored, the activity is finishing.
        assertTrue(activity.isFinishing)
        assertUploaded()
    }

    @Test
    fun detailDownloadsTheMissingPhotoAndShowsIt() {
        val activity = launch(PixelDetailActivity::class.java, dayWithPhoto(onDisk = false, uploadPhotoToDrive()))
        val error = activity.findViewById<View>(R.id.pixelDetailError)
        // The photo file is missing, so the error view shows.
        waitRunning { error.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.detailDownloadPhotoButton).performClick()
        pressLatest()
        answerSignIn(activity)
        assertEquals(string(R.string.download_image_confirmation_rationale, "${png.length()} B"), latestMessage())
        pressLatest()
        // The download writes the file back to the stored path and hides the error.
        waitRunning { photo.isFile && error.visibility == View.GONE }
        assertEquals(photo.path, pixel(1).imagePath)
        assertEquals(png.length(), photo.length())
        assertNotNull(activity.findViewById<ImageView>(R.id.pixelDetailPhoto).drawable)
    }

    @Test
    fun newPixelDownloadsTheMissingPhotoAndShowsIt() {
        val activity = launch(NewPixelActivity::class.java, dayWithPhoto(onDisk = false, uploadPhotoToDrive()))
        val error = activity.findViewById<View>(R.id.newPixelImageError)
        waitRunning { error.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.newPixelDownloadPhotoButton).performClick()
        pressLatest()
        answerSignIn(activity)
        // The second press confirms the download.
        pressLatest()
        // Success is reported by a toast.
        waitRunning { ShadowToast.getTextOfLatestToast() == string(R.string.download_picture_success) }
        waitRunning { error.visibility == View.GONE }
        assertEquals(photo.path, pixel(1).imagePath)
        assertEquals(png.length(), photo.length())
    }
}
