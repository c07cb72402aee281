/*
 * Tests PixelDetailActivity reached from MainActivity's grid. setUp inserts the preset moods for
 * the current calendar year and keeps them in moods. openDay10 stores a day 10, launches the grid,
 * taps its cell, and returns the detail request. The first test checks the title, date, note
 * placeholder, icon, and second mood colour. It then follows the edit result back through
 * MainActivity into NewPixelActivity with the moods preselected. The second test starts with a
 * photo path that doesn't exist and an unknown icon name, deletes the photo, restores the day, and
 * swaps in a gallery photo. It then deletes the whole day and checks that the grid cell turns
 * transparent.
 */
package mx.braretra.marco.squareday

import mx.braretra.marco.squareday.DayTestKit.bgColor
import mx.braretra.marco.squareday.DayTestKit.gridCell
import mx.braretra.marco.squareday.DayTestKit.gridOf
import mx.braretra.marco.squareday.DayTestKit.row
import mx.braretra.marco.squareday.DayTestKit.dialogOf
import mx.braretra.marco.squareday.DayTestKit.GalleryProvider
import android.app.Activity
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.adapter.MoodAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.Pixel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PixelDetailActivityTest {

    /**
     * Every query in these tests uses this year's table.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)
    private lateinit var db: DatabaseManager
    private lateinit var moods: List<Mood>

    @Before
    fun setUp() {
        startHost()
        db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication())
        // moods keeps the presets in the order queryAllMoods returns them.
        moods = runBlocking { db.insertPredefinedMoods(year); db.queryAllMoods(year) }
    }

    /** Opens day 10 (position 118) from the grid; returns the grid and the detail request. */
    private fun openDay10(pixel: Pixel): Pair<MainActivity, android.content.Intent> {
        // The day is stored before MainActivity launches, so the grid loads it.
        runBlocking { db.updatePixel(pixel, year) }
        val main = launch(MainActivity::class.java)
        gridOf(main, year).row(118).performClick()
        // Removes and returns the latest started-for-result intent, which is the detail request.
        return main to shadowOf(main).nextStartedActivityForResult.intent
    }

    /**
     * Presses the positive button of the latest platform alert dialog.
     */
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun detailShowsTheDayAndEditReopensItWithItsValues() {
        // Day 10 gets the cake icon and the first two presets, with no note and no photo.
        val (main, request) = openDay10(Pixel(10, null, null, null, 0, 0, 0, "icon_cake", listOf(moods[0], moods[1])))
        assertEquals(PixelDetailActivity::class.java.name, request.component?.className)
        val detail = launch(PixelDetailActivity::class.java, request)
        val title = detail.findViewById<TextView>(R.id.pixelDetailTitle)
        waitUntil { title.text.isNotEmpty() }
        // Two moods select the two-mood title, with both names in order.
        assertEquals(detail.getString(R.string.pixel_detail_title_2_moods, moods[0].name, moods[1].name), title.text)
        // Only the day-and-year part of the date text is checked.
        assertTrue(detail.findViewById<TextView>(R.id.pixelDetailDate).text.contains("10, $year"))
        // With no note, the placeholder text is shown.
        assertEquals(detail.getString(R.string.no_description_provided), detail.findViewById<TextView>(R.id.pixelDetailNoteText).text)
        assertTrue(detail.findViewById<ImageView>(R.id.pixelDetailIcon).drawable != null)
        // The second mood colours the second pixel view.
        assertEquals(Color.parseColor(moods[1].hexColor), detail.window.decorView.bgColor(R.id.pixelView2))

        detail.findViewById<View>(R.id.detailEditButton).performClick()
        // The edit button answers the grid with PIXEL_EDIT_CODE.
        assertEquals(PixelDetailActivity.PIXEL_EDIT_CODE, shadowOf(detail).resultCode)
        // The result is handed to MainActivity, which then starts NewPixelActivity for the same
        // day.
        shadowOf(main).receiveResult(request, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        val edit = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(NewPixelActivity::class.java.name, edit.component?.className)
        val newPixel = launch(NewPixelActivity::class.java, edit)
        val list = newPixel.findViewById<RecyclerView>(R.id.newPixelColorList)
        // Waits until the adapter marks both moods selected.
        waitUntil { (list.adapter as? MoodAdapter)?.selected?.size == 2 }
        assertEquals(setOf(moods[0], moods[1]), (list.adapter as MoodAdapter).selected.toSet())
        assertEquals(newPixel.getString(R.string.change_icon_button), newPixel.findViewById<TextView>(R.id.newPixelAddIcon).text)
        // The null note shows as an empty field.
        assertEquals("", newPixel.findViewById<EditText>(R.id.newPixelAddDescription).text.toString())
    }

    @Test
    fun detailDiscardsOrChangesAMissingPhotoAndDeletesTheDay() {
        // An icon name with no drawable (say, from a newer backup) shows the default icon.
        val lost = Pixel(10, "note", "/missing/a.jpg", null, 9, 0, 0, "icon_gone", listOf(moods[2]))
        val (main, request) = openDay10(lost)
        var detail = launch(PixelDetailActivity::class.java, request)
        assertTrue(detail.findViewById<ImageView>(R.id.pixelDetailIcon).drawable != null)
        // The photo can't load: its change and delete buttons show.
        waitUntil { detail.findViewById<View>(R.id.detailDeletePhotoButton).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.pixelDetailPhotoOutline).visibility)
        detail.findViewById<View>(R.id.detailDeletePhotoButton).performClick()
        confirm()
        // Confirming clears the stored path, and the outline hides.
        waitUntil { runBlocking { db.queryPixelById(10, year) }!!.imagePath == null }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.pixelDetailPhotoOutline).visibility)

        // The original row is written back, so the missing photo path returns for the change test.
        runBlocking { db.updatePixel(lost, year) }
        detail = launch(PixelDetailActivity::class.java, request)
        waitUntil { detail.findViewById<View>(R.id.detailChangePhotoButton).visibility == View.VISIBLE }
        detail.findViewById<View>(R.id.detailChangePhotoButton).performClick()
        dialogOf(detail, "choose_image_source").findViewById<View>(R.id.chooseFromGalleryButton).performClick()
        val pick = shadowOf(detail).nextStartedActivityForResult.intent
        // The picked photo is copied under Pictures/PixelYear, and that path becomes the day's
        // image.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, GalleryProvider.pick(detail, "new.jpg"))
        val photo = File(detail.getExternalFilesDir("Pictures"), "PixelYear/new.jpg")
        waitUntil { runBlocking { db.queryPixelById(10, year) }!!.imagePath == photo.path }
        assertArrayEquals(GalleryProvider.BYTES, photo.readBytes())

        // Deleting the day asks for confirmation and then closes the activity.
        detail.findViewById<View>(R.id.detailDeleteButton).performClick()
        confirm()
        waitUntil { detail.isFinishing }
        // The row stays but is emptied: no moods, no note, no photo.
        val cleared = runBlocking { db.queryPixelById(10, year) }!!
        assertTrue(cleared.moods.isEmpty())
        assertNull(cleared.note)
        assertNull(cleared.imagePath)
        val old = main.findViewById<RecyclerView>(R.id.pixelsGrid).adapter
        shadowOf(main).receiveResult(request, shadowOf(detail).resultCode, null)
        val grid = gridOf(main, year, old)
        // Position 118 shows no colour once the day's moods are gone.
        assertEquals(Color.TRANSPARENT, gridCell(grid, 118).bgColor(R.id.pixelView))
    }
}
