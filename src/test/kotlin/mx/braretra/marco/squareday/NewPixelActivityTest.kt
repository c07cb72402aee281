/*
 * Drives NewPixelActivity from start to finish. The first test opens day 1 from MainActivity's
 * grid and launches the editor with the grid's own request plus the notification extra. It saves
 * once with no mood, then adds two moods, a note, an icon found through search, and a gallery
 * photo. After saving, it checks the stored day, the photo copy in Pictures/PixelYear, and the
 * grid cell's colour once the result arrives. The second test fakes a camera app and recreates the
 * activity while the image source dialog is open. It then follows the capture through the
 * manifest's FileProvider into the saved day.
 */
package mx.braretra.marco.squareday

import mx.braretra.marco.squareday.DayTestKit.bgColor
import mx.braretra.marco.squareday.DayTestKit.gridCell
import mx.braretra.marco.squareday.DayTestKit.gridOf
import mx.braretra.marco.squareday.DayTestKit.row
import mx.braretra.marco.squareday.DayTestKit.dialogOf
import mx.braretra.marco.squareday.DayTestKit.GalleryProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.FileProvider
import mx.braretra.marco.squareday.data.model.Pixel
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.utils.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NewPixelActivityTest {

    @Before
    fun setUp() = startHost()

    @Test
    fun recordADayWithTwoMoodsNoteIconAndGalleryPhoto() {
        val main = launch(MainActivity::class.java)
        // The title holds the year, which picks the table the day is read back from.
        val year = main.supportActionBar!!.title.toString().toInt()
        val grid = gridOf(main, year)
        // Grid row 1 opens day 1, the id read back after saving.
        grid.row(1).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // The grid's request is launched by hand, with the notification extra added.
        val activity = launch(NewPixelActivity::class.java, Intent(request).putExtra(Constants.NOTIFICATION_EXTRA, true))
        val moodList = activity.findViewById<RecyclerView>(R.id.newPixelColorList)
        // Moods are chosen only after the list shows all five rows.
        waitUntil { moodList.adapter?.itemCount == 5 }

        // Saving without a mood stores nothing and blinks the error label.
        activity.findViewById<View>(R.id.newPixelSaveButton).performClick()
        val error = activity.findViewById<View>(R.id.newPixelErrorLabel)
        assertEquals(View.VISIBLE, error.visibility)
        // A running animation on the label is how the blink is checked.
        assertTrue(error.animation != null)
        assertFalse(activity.isFinishing)

        // Two moods after a long press, a note, and an icon found by its description.
        moodList.row(0).performLongClick()
        // Rows 0 and 1 both end up selected, and they are checked below against the year's first
        // two moods.
        moodList.row(1).performClick()
        activity.findViewById<EditText>(R.id.newPixelAddDescription).setText("A good day")
        activity.findViewById<View>(R.id.newPixelAddIcon).performClick()
        val iconDialog = dialogOf(activity, "add_icon")
        val icons = iconDialog.findViewById<RecyclerView>(R.id.chooseIconList)
        waitUntil { icons.adapter?.itemCount == 150 }
        // The selection follows its icon through searches: one the search hides is no choice.
        icons.row(5).performClick()
        val search = iconDialog.findViewById<EditText>(R.id.chooseIconSearch)
        // The upper-case query still matches, leaving one icon.
        search.setText("CAKE")
        waitUntil { icons.adapter?.itemCount == 1 }
        iconDialog.findViewById<View>(R.id.chooseIconSaveButton).performClick()
        assertEquals(View.VISIBLE, iconDialog.findViewById<View>(R.id.chooseIconErrorLabel).visibility)
        // The lone match is chosen, and it stays selected after the search is cleared and all 150
        // icons return.
        icons.row(0).performClick()
        search.setText("")
        waitUntil { icons.adapter?.itemCount == 150 }
        iconDialog.findViewById<View>(R.id.chooseIconSaveButton).performClick()
        waitUntil { !iconDialog.isShowing }
        // Once an icon is set, the button offers to change it.
        assertEquals(activity.getString(R.string.change_icon_button), activity.findViewById<TextView>(R.id.newPixelAddIcon).text)

        // A photo from the gallery.
        activity.findViewById<View>(R.id.newPixelAddPicture).performClick()
        dialogOf(activity, "choose_image_source").findViewById<View>(R.id.chooseFromGalleryButton).performClick()
        val pickRequest = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(pickRequest, android.app.Activity.RESULT_OK, GalleryProvider.pick(activity, "beach.jpg"))

        activity.findViewById<View>(R.id.newPixelSaveButton).performClick()
        waitUntil { activity.isFinishing }
        // RESULT_CREATED is the code handed to the grid below to make it reload.
        assertEquals(NewPixelActivity.RESULT_CREATED, shadowOf(activity).resultCode)
        val db = DatabaseManager.getInstance(activity)
        val saved = runBlocking { db.queryPixelById(1, year) }!!
        val moods = runBlocking { db.queryAllMoods(year) }
        // The order of the moods is not checked, only that both were stored.
        assertEquals(setOf(moods[0], moods[1]), saved.moods.toSet())
        assertEquals("A good day", saved.note)
        assertEquals("icon_cake", saved.iconName)
        val photo = File(saved.imagePath!!)
        // The gallery photo is copied under the app's Pictures/PixelYear folder with its display
        // name.
        assertEquals(File(activity.getExternalFilesDir("Pictures"), "PixelYear/beach.jpg"), photo)
        assertArrayEquals(GalleryProvider.BYTES, photo.readBytes())

        // The grid shows the day.
        shadowOf(main).receiveResult(request, NewPixelActivity.RESULT_CREATED, null)
        val reloaded = gridOf(main, year, grid.adapter)
        // The cell's first pixel view takes the colour of the first saved mood.
        assertEquals(android.graphics.Color.parseColor(saved.moods[0].hexColor), gridCell(reloaded, 1).bgColor(R.id.pixelView1))
    }

    @Test
    fun cameraPhotoGoesThroughTheFileProviderUri() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Reports a camera and a handler for ACTION_IMAGE_CAPTURE, so the take-photo choice has
        // something to start.
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        pm.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" }
        })
        // The day is read back from the current calendar year's table.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Day 40 is passed straight in as PIXEL_EXTRA; the cast picks the Parcelable overload of
        // putExtra.
        val controller = Robolectric.buildActivity(NewPixelActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                NewPixelActivity::class.java).putExtra(Constants.PIXEL_EXTRA, Pixel(40, null, null, null, 0, 0, 0, null, emptyList()) as Parcelable)).setup()
        controller.get().findViewById<View>(R.id.newPixelAddPicture).performClick()
        // This only opens the dialog; its button is pressed after the recreate.
        dialogOf(controller.get(), "choose_image_source")
        // The source dialog outlives a recreated (say, turned) screen and still answers.
        val activity = controller.recreate().get()
        val moodList = activity.findViewById<RecyclerView>(R.id.newPixelColorList)
        // Row 2 supplies the one mood the save needs.
        moodList.row(2).performClick()
        dialogOf(activity, "choose_image_source").findViewById<View>(R.id.takePhotoButton).performClick()
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        val uri = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The capture target is a content URI under this authority, not a file path.
        assertEquals("com.example.squareday.provider", uri.authority)
        // The host's part: create the manifest's FileProvider, which the camera app writes through.
        Robolectric.buildContentProvider(FileProvider::class.java).create(activity.packageManager
                .resolveContentProvider(uri.authority!!, PackageManager.GET_META_DATA)!!)
        // The URI resolves to the new file in Pictures/PixelYear; the camera app writes it.
        val name = activity.contentResolver.query(uri, null, null, null, null)!!.use {
            // Reads the display name the provider reports for the URI, which is the file's name in
            // Pictures/PixelYear.
            it.moveToFirst(); it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
        }
        val shot = File(activity.getExternalFilesDir("Pictures"), "PixelYear/$name")
        // The file exists before the camera answers, so it was created when the capture started.
        assertTrue(shot.exists())
        shot.writeBytes(GalleryProvider.BYTES)
        // RESULT_OK with no data, because the photo is already in the file.
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, null)
        activity.findViewById<View>(R.id.newPixelSaveButton).performClick()
        waitUntil { activity.isFinishing }
        val saved = runBlocking { DatabaseManager.getInstance(activity).queryPixelById(40, year) }!!
        assertEquals(shot.path, saved.imagePath)
        // The stored size is the byte count written into the file.
        assertEquals(GalleryProvider.BYTES.size.toLong(), saved.imageSize)
    }
}
