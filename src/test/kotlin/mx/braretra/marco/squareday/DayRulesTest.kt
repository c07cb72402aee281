/*
 * Checks the rules beneath the day screens. These are the two-way mapping between grid positions
 * and day ids, pixel updates and deletes with their mood join, single and double mood picking in
 * MoodAdapter, case-insensitive icon search, image names kept inside the album folder, and Pixel
 * surviving a Parcel. The host is started before each test, and the database tests run their
 * suspend calls through runBlocking.
 */
package mx.braretra.marco.squareday

import mx.braretra.marco.squareday.DayTestKit.row
import android.app.Activity
import android.os.Parcel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.adapter.MoodAdapter
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Icon
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.data.model.Pixel
import mx.braretra.marco.squareday.utils.FileUtils
import mx.braretra.marco.squareday.utils.IconsUtils
import mx.braretra.marco.squareday.utils.PixelPositionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class DayRulesTest {

    @Before
    fun setUp() = startHost()

    @Test
    fun positionsAndDayIdsMapBothWaysInLeapAndCommonYears() {
        // 2024 is a leap year and 2023 a common one, so both day-numbering layouts are covered.
        for (year in listOf(2024, 2023)) {
            val leap = GregorianCalendar().isLeapYear(year)
            val day = GregorianCalendar(year, Calendar.JANUARY, 1)
            val days = if (leap) 366 else 365
            for (id in 1..days) {
                // Row = day of month - 1, column = month + 1.
                val position = (day.get(Calendar.DAY_OF_MONTH) - 1) * 13 + day.get(Calendar.MONTH) + 1
                assertEquals("$year id $id", position, PixelPositionUtils.getAdapterPositionById(id, leap))
                assertEquals("$year position $position", id, PixelPositionUtils.getPixelIdByPosition(position, leap))
                // The index is the id minus one, so day ids start at 1 and indexes at 0.
                assertEquals(id - 1, PixelPositionUtils.getPixelIndex(position, leap))
                day.add(Calendar.DAY_OF_YEAR, 1)
            }
            // 403 cells are 31 rows of 13, and exactly as many map to a nonzero id as the year has
            // days.
            assertEquals(days, (0 until 403).count { PixelPositionUtils.getPixelIdByPosition(it, leap) != 0 })
        }
        // Label column, Feb 29 of a common year, Feb 30/31 and the 31st of 30-day months.
        for (position in listOf(0, 13, 390, 366, 379, 392, 394, 396, 399, 401)) {
            // Example: 390 is 30 * 13, the label cell of row 30, and 394 is 30 * 13 + 4, which is
            // April 31.
            assertEquals(0, PixelPositionUtils.getPixelIdByPosition(position, false))
        }
        // In a leap year the same cell 366 holds 29 February, day 60.
        assertEquals(60, PixelPositionUtils.getPixelIdByPosition(366, true))
    }

    @Test
    fun updatePixelJoinsMoodsAndDeleteClearsTheDay() = runBlocking {
        val db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication())
        // A new year's tables need creating and filling with the predefined moods before any day
        // can be updated.
        db.createTables(2024)
        db.insertPredefinedMoods(2024)
        val moods = db.queryAllMoods(2024)
        // The date is read before the update; the update below passes 0 for it, yet the stored
        // date is kept.
        val date = db.queryPixelById(5, 2024)!!.timeInMillis
        db.updatePixel(Pixel(5, "n", "/p.jpg", "d", 7, 8, 0, "icon_cake", listOf(moods[0], moods[4])), 2024)
        assertEquals(Pixel(5, "n", "/p.jpg", "d", 7, 8, date, "icon_cake", listOf(moods[0], moods[4])),
                db.queryPixelById(5, 2024)!!.let { it.copy(moods = it.moods.sortedBy { m -> m.id }) })
        // A second update with one mood replaces the day's moods instead of adding to them, and
        // day 6 stays untouched.
        db.updatePixel(Pixel(5, null, null, null, 0, 0, 0, null, listOf(moods[2])), 2024)
        assertEquals(listOf(moods[2]), db.queryPixelById(5, 2024)!!.moods)
        assertTrue(db.queryPixelById(6, 2024)!!.moods.isEmpty())

        db.updatePixel(Pixel(5, "n", "/p.jpg", "d", 7, 8, 0, "icon_cake", listOf(moods[0], moods[1])), 2024)
        db.deletePixelById(5, 2024)
        // Deleting resets every field to null or zero and empties the moods, but keeps the id and
        // the date.
        assertEquals(Pixel(5, null, null, null, 0, 0, date, null, emptyList()), db.queryPixelById(5, 2024))
        // Id 400 lies past any year's days, so there is no row and the query gives null.
        assertNull(db.queryPixelById(400, 2024))

        // A year's table holds one row per day of that year, whether made at install (this year) or later.
        assertEquals(366, db.queryAllPixels(2024).size)
        db.createTables(2023)
        assertEquals(365, db.queryAllPixels(2023).size)
        val now = Calendar.getInstance()
        assertEquals(now.getActualMaximum(Calendar.DAY_OF_YEAR), db.queryAllPixels(now.get(Calendar.YEAR)).size)
    }

    @Test
    fun moodAdapterPicksOneOrAtMostTwoAfterALongPress() {
        // A bare Activity hosts the list, so only MoodAdapter's own selection rules are under
        // test.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val moods = (1..5).map { Mood(it, "m$it", "#00000$it", it) }
        var clicks = 0
        val adapter = MoodAdapter(activity, moods, object : MoodAdapter.MoodOnClickHandler {
            override fun onMoodClick() { clicks++ }
        })
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(list)
        fun picked() = adapter.selected.map { it.id }.toSet()

        // Plain taps select one mood, and a second tap moves the selection rather than adding to
        // it.
        list.row(0).performClick()
        list.row(1).performClick()
        assertEquals(setOf(2), picked())
        // A long press starts two-mood picking, and that mood replaces the earlier single pick.
        list.row(2).performLongClick()
        assertEquals(setOf(3), picked())
        list.row(3).performClick()
        // The third pick, mood 5, is refused while two are held, so {3, 4} stays.
        list.row(4).performClick()
        assertEquals(setOf(3, 4), picked())
        // Tapping a picked mood removes it.
        list.row(2).performClick()
        assertEquals(setOf(4), picked())
        // 6 counts each of the six presses above, including the long press and the refused tap, so
        // the handler fires on every press.
        assertEquals(6, clicks)
    }

    @Test
    fun iconSearchMatchesDescriptionsIgnoringCase() = runBlocking {
        val icons = listOf(Icon(1, "Birthday cake", "icon_cake"), Icon(2, "Car", "icon_car"), Icon(3, "Cards", "icon_casino"))
        // "CAR" matches Car and Cards regardless of case, but not Birthday cake.
        assertEquals(listOf(icons[1], icons[2]), IconsUtils.getFilteredIconsList("CAR", icons))
        // The match is a substring of the description, so "day c" can span the two words of
        // "Birthday cake".
        assertEquals(listOf(icons[0]), IconsUtils.getFilteredIconsList("day c", icons))
        assertEquals(icons, IconsUtils.getFilteredIconsList("", icons))
        // "icon" appears only in the icon names, so search reads descriptions alone.
        assertTrue(IconsUtils.getFilteredIconsList("icon", icons).isEmpty())
    }

    @Test
    fun imageFileNamesMustStayInPixelYear() {
        val context = RuntimeEnvironment.getApplication()
        val album = File(context.getExternalFilesDir("Pictures"), "PixelYear")
        // A plain name resolves to a file in the PixelYear folder under the app's external
        // Pictures directory.
        assertEquals(File(album, "a.jpg"), FileUtils.createImageFile(context, "a.jpg"))
        // Each name would leave the album. "../PixelYear2/a.jpg" starts its path text with the
        // album's path, yet it lies in a sibling folder, and every one of these must throw
        // IOException.
        for (name in listOf("../a.jpg", "..", "x/../../a.jpg", "../PixelYear2/a.jpg")) {
            try {
                FileUtils.createImageFile(context, name)
                fail(name)
            } catch (expected: IOException) {
            }
        }
    }

    @Test
    fun pixelSurvivesAParcel() {
        // Both a fully filled pixel and one with nulls, zeros and no moods must come back equal.
        for (pixel in listOf(Pixel(3, "note", "/p.jpg", "drive", 10, 20, 30, "icon_cake", listOf(Mood(1, "a", "#FF000000", 5), Mood(2, "b", "#FFFFFFFF", 1))),
                Pixel(4, null, null, null, 0, 0, 0, null, emptyList()))) {
            val parcel = Parcel.obtain()
            pixel.writeToParcel(parcel, 0)
            // The position is rewound so reading starts where writing began.
            parcel.setDataPosition(0)
            assertEquals(pixel, Pixel.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
