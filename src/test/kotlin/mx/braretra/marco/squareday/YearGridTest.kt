/*
 * Exercises the year grid in MainActivity: today's cell colour, switching years through the year
 * dialog, reloading after a day is saved, per-mood cell colours, the note, photo and icon marks
 * toggled from the menu, and leap versus common years. Days are written directly through
 * DatabaseManager, and a result of PIXEL_UPDATED_CODE from NewPixelActivity makes the grid show
 * them. By the positions used here, each day of a month moves 13 positions, so 1, 14 and 27 are
 * January 1, 2 and 3, and 366 = 28 × 13 + 2 is February 29.
 */
package mx.braretra.marco.squareday

import mx.braretra.marco.squareday.DayTestKit.bgColor
import mx.braretra.marco.squareday.DayTestKit.gridCell
import mx.braretra.marco.squareday.DayTestKit.gridOf
import mx.braretra.marco.squareday.DayTestKit.row
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.adapter.PixelAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.Constants
import mx.braretra.marco.squareday.utils.PixelPositionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class YearGridTest {

    @Before
    fun setUp() = startHost()

    @Test
    fun gridShowsMoodsMarksTodayAndSwitchesYears() {
        val activity = launch(MainActivity::class.java)
        val now = Calendar.getInstance()
        val thisYear = now.get(Calendar.YEAR)
        // Today's adapter position depends on whether the current year is a leap year.
        val todayPos = PixelPositionUtils.getAdapterPositionById(now.get(Calendar.DAY_OF_YEAR),
                GregorianCalendar().isLeapYear(thisYear))
        var grid = gridOf(activity, thisYear)
        // Today's cell is drawn in the accent colour.
        assertEquals(activity.getColor(R.color.colorAccent), (gridCell(grid, todayPos).background as ColorDrawable).color)

        // Switch to 2024 through the year menu: its tables are made, Feb 29 (position 366) is a day.
        val db = DatabaseManager.getInstance(activity)
        // 2024 has no tables until it is chosen in the dialog.
        assertTrue(!db.hasTable(2024))
        shadowOf(activity).clickMenuItem(R.id.action_year)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The dialog lists years starting from INITIAL_YEAR, so the item index is the year minus
        // that value.
        dialog.listView.performItemClick(null, 2024 - Constants.INITIAL_YEAR, 0)
        grid = gridOf(activity, 2024, grid.adapter)
        assertTrue(db.hasTable(2024))
        assertTrue(gridCell(grid, 366).findViewById<View>(R.id.pixelView) != null)

        // Record days of 2024 and let the grid reload as after a saved day.
        val moods = runBlocking {
            db.insertPredefinedMoods(2024)
            val moods = db.queryAllMoods(2024)
            db.updatePixel(Pixel(1, "note", "/x.jpg", null, 0, 0, 0, "icon_cake", listOf(moods[0])), 2024)
            db.updatePixel(Pixel(2, null, null, null, 0, 0, 0, null, listOf(moods[1], moods[2])), 2024)
            db.updatePixel(Pixel(60, null, null, null, 0, 0, 0, "icon_gone", listOf(moods[3])), 2024)
            moods
        }
        // Tapping January 1 opens NewPixelActivity for a result.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NewPixelActivity::class.java.name, started.component?.className)
        // Returning PIXEL_UPDATED_CODE makes the grid reload and show the days written above.
        shadowOf(activity).receiveResult(started, Constants.PIXEL_UPDATED_CODE, null)
        grid = gridOf(activity, 2024, grid.adapter)
        val jan1 = gridCell(grid, 1)
        assertEquals(Color.parseColor(moods[0].hexColor), jan1.bgColor(R.id.pixelView))
        // The note mark, the photo mark and the icon stay hidden until their menu toggles are
        // turned on.
        assertEquals(View.INVISIBLE, jan1.findViewById<View>(R.id.noteIndicator).visibility)
        assertEquals(View.INVISIBLE, jan1.findViewById<View>(R.id.photoIndicator).visibility)
        assertNull(jan1.findViewById<ImageView>(R.id.pixelView).drawable)
        val jan2 = gridCell(grid, 14)
        // Each of the two moods colours its own view within the cell.
        assertEquals(Color.parseColor(moods[1].hexColor), jan2.bgColor(R.id.pixelView1))
        assertEquals(Color.parseColor(moods[2].hexColor), jan2.bgColor(R.id.pixelView2))
        assertEquals(Color.parseColor(moods[3].hexColor), gridCell(grid, 366).bgColor(R.id.pixelView))
        // A day with no mood stays transparent.
        assertEquals(Color.TRANSPARENT, gridCell(grid, 27).bgColor(R.id.pixelView))

        // The menu toggles show the note, photo and icon marks.
        shadowOf(activity).clickMenuItem(R.id.action_show_note)
        shadowOf(activity).clickMenuItem(R.id.action_show_photo)
        shadowOf(activity).clickMenuItem(R.id.action_show_icon)
        val marked = gridCell(grid, 1)
        assertEquals(View.VISIBLE, marked.findViewById<View>(R.id.noteIndicator).visibility)
        assertEquals(View.VISIBLE, marked.findViewById<View>(R.id.photoIndicator).visibility)
        // With icons turned on, day 1's "icon_cake" is drawn.
        assertTrue(marked.findViewById<ImageView>(R.id.pixelView).drawable != null)
        // An icon name with no drawable draws no icon.
        assertNull(gridCell(grid, 366).findViewById<ImageView>(R.id.pixelView).drawable)

        // 2023 is a common year: position 366 is background.
        shadowOf(activity).clickMenuItem(R.id.action_year)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
                .performItemClick(null, 2023 - Constants.INITIAL_YEAR, 0)
        grid = gridOf(activity, 2023, grid.adapter)
        // 2023 has no February 29, so that cell has no day view.
        assertNull(gridCell(grid, 366).findViewById<View>(R.id.pixelView))

        // A tap on a grid that holds no days yet opens nothing.
        grid.adapter = PixelAdapter(activity, activity, emptyList(), -1, false)
        grid.row(1).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
