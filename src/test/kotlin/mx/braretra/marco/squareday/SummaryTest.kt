/*
 * Checks the summary screen and the statistics queries behind it against a small 2024 data set.
 * setUp writes five days with moods, a note, an icon and two photo paths. The tests then read the
 * year rating, the mood pie and ranking lists, the month and weekday charts, the filtered entry
 * list, the pictures list, the CSV export, and the raw DatabaseManager averages and counts. Screen
 * data loads off the main thread, so checks use waitUntil until views hold their adapters or new
 * chart values.
 */
package mx.braretra.marco.squareday

import mx.braretra.marco.squareday.DayTestKit.row
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import kotlinx.coroutines.runBlocking
import mx.braretra.marco.squareday.data.db.DatabaseManager
import mx.braretra.marco.squareday.data.model.Mood
import mx.braretra.marco.squareday.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SummaryTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DatabaseManager.getInstance(app)

    /**
     * 2024 (Jan 1 is a Monday) with moods Very good 5, Good 4, Regular 3, Bad 2, Very bad 1:
     * day 1 Mon {Very good}; day 2 Tue {Very good, Bad} with a note; day 36 Mon Feb 5 {Good} with
     * an icon that has no drawable; day 61 Fri Mar 1 {Very good} with a photo; day 62 Sat Mar 2 {Bad} with a missing photo.
     */
    @Before
    fun setUp() {
        startHost()
        PreferencesUtil.setDisplayedYear(app, 2024)
        // A one-byte file makes day 61's photo exist on disk. Day 62 points to the same name with
        // ".gone" added, which has no file.
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "day61.jpg").apply { writeBytes(byteArrayOf(1)) }
        runBlocking {
            db.createTables(2024)
            db.insertPredefinedMoods(2024)
            val m = db.queryAllMoods(2024)
            // Pixels come from the created tables; each is copied with new moods or fields and
            // written back.
            suspend fun day(id: Int) = db.queryPixelById(id, 2024)!!
            db.updatePixel(day(1).copy(moods = listOf(m[0])), 2024)
            db.updatePixel(day(2).copy(moods = listOf(m[0], m[3]), note = "Said \"hi\""), 2024)
            db.updatePixel(day(36).copy(moods = listOf(m[1]), iconName = "icon_gone"), 2024)
            db.updatePixel(day(61).copy(moods = listOf(m[0]), imagePath = photo.path), 2024)
            db.updatePixel(day(62).copy(moods = listOf(m[3]), imagePath = "$photo.gone"), 2024)
        }
    }

    /**
     * Reads the y value of every bar, one per month or weekday.
     */
    private fun bars(activity: SummaryActivity, id: Int) = activity.findViewById<BarChart>(id).data!!.dataSet.entries.map { it.y }

    private fun select(activity: SummaryActivity, spinner: Int, position: Int, done: () -> Boolean) {
        // Changing a spinner reloads asynchronously, so the caller supplies the condition that
        // marks the new data.
        activity.findViewById<Spinner>(spinner).setSelection(position)
        waitUntil(done)
    }

    @Test
    fun summaryShowsTheYearItsMonthsWeekdaysEntriesAndPictures() {
        val activity = launch(SummaryActivity::class.java)
        val pictures = activity.findViewById<RecyclerView>(R.id.summaryPictures)
        waitUntil { pictures.adapter != null }
        // Averages run over mood entries, not days: 5, 5 and 2, 4, 5 and 2 sum to 23 over 6
        // entries, giving 3.83.
        assertEquals("Average: 3.83", activity.findViewById<TextView>(R.id.summaryWholeYearRating).text)
        assertEquals(5, activity.findViewById<RecyclerView>(R.id.summaryYearMoodsLabels).adapter!!.itemCount)
        val pie = activity.findViewById<PieChart>(R.id.summaryYearMoods).data!!.dataSet
        // Slices count uses per mood: Very good 3, Bad 2, Good 1. Unused moods get no slice.
        assertEquals(listOf(3f, 2f, 1f), pie.entries.map { it.y })
        assertEquals("3", pie.valueFormatter.getPieLabel(3f, pie.entries[0]))
        // One most-used mood, one least-used mood, and the two never-used moods, Regular and Very
        // bad.
        assertEquals(listOf(1, 1, 2), listOf(R.id.summaryMoreRecurrent, R.id.summaryLessRecurrent, R.id.summaryNeverUsed)
                .map { activity.findViewById<LinearLayout>(it).childCount })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.neverUsedLabel).visibility)

        val months = activity.findViewById<RecyclerView>(R.id.summaryMonths)
        assertEquals(12, months.adapter!!.itemCount)
        // January holds 5, 5 and 2, so its average is 12 / 3 = 4.00.
        assertEquals("Average: 4.00", months.getChildAt(0).findViewById<TextView>(R.id.summaryMonthRating).text)
        // Month bars: January 4, February 4 from Good alone, March (5 + 2) / 2 = 3.5, and 0 for
        // months without moods.
        assertEquals(listOf(4f, 4f, 3.5f) + List(9) { 0f }, bars(activity, R.id.summaryMonthChartRatings))
        val monthAxis = activity.findViewById<BarChart>(R.id.summaryMonthChartRatings).xAxis.valueFormatter!!
        // The axis value is the 1-based month.
        assertEquals(listOf("January", "March", "December"), listOf(1f, 3f, 12f).map { monthAxis.getAxisLabel(it, null) })

        assertEquals("Monday", activity.findViewById<RecyclerView>(R.id.summaryDays).getChildAt(0)
                .findViewById<TextView>(R.id.summaryMonthName).text)
        // Weekday bars run Monday to Sunday: Monday (5 + 4) / 2 = 4.5, Tuesday (5 + 2) / 2 = 3.5,
        // Friday 5 and Saturday 2.
        assertEquals(listOf(4.5f, 3.5f, 0f, 0f, 5f, 2f, 0f), bars(activity, R.id.summaryDaysChartRatings))
        // With spinner position 2, the bars match February alone, where only Monday Feb 5 has a
        // mood (Good, 4).
        select(activity, R.id.summaryDayChartSpinner, 2) { bars(activity, R.id.summaryDaysChartRatings)[0] == 4f }
        assertEquals(listOf(4f) + List(6) { 0f }, bars(activity, R.id.summaryDaysChartRatings))

        val entries = activity.findViewById<RecyclerView>(R.id.summaryEntries).adapter!!
        // Unfiltered, every day of leap 2024 is listed.
        assertEquals(366, entries.itemCount)
        for ((position, count) in listOf(1 to 4, 2 to 1, 3 to 1, 4 to 1, 5 to 1)) {
            select(activity, R.id.summaryEntriesFilterSpinner, position) { entries.itemCount == count }
        }
        // The icon filter lists day 36; its missing icon shows as the default one.
        assertTrue(activity.findViewById<RecyclerView>(R.id.summaryEntries).row(0).findViewById<ImageView>(R.id.entryIcon).drawable != null)
        // Only day 61's photo file exists, and exactly one picture is listed.
        assertEquals(1, pictures.adapter!!.itemCount)
    }

    @Test
    fun exportWritesTheListedEntriesAsCsvAndSendsThemThroughTheChooser() {
        val activity = launch(SummaryActivity::class.java)
        val entries = activity.findViewById<RecyclerView>(R.id.summaryEntries)
        waitUntil { entries.adapter != null }
        activity.findViewById<Button>(R.id.summaryEntriesExportButton).performClick()

        val csv = File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "data.csv").readLines()
        assertEquals("Date,Moods,Note", csv[0])
        // Fields are quoted, moods are joined with " and ", an empty note becomes a placeholder,
        // and quotes inside the note are doubled.
        assertEquals("\"Monday, January 1, 2024\",\"Very good\",\"No note for this day\"", csv[1])
        assertEquals("\"Tuesday, January 2, 2024\",\"Very good and Bad\",\"Said \"\"hi\"\"\"", csv[2])
        // One header line plus one line per day of 2024.
        assertEquals(367, csv.size)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is shared through a content URI from the app's provider, with the Documents
        // directory mapped to "documents".
        assertEquals("mx.braretra.marco.squareday.provider", uri.authority)
        assertEquals("/documents/data.csv", uri.path)
    }

    @Test
    fun statisticsAverageCountAndRankTheMoodsOfAYearMonthOrWeekday() = runBlocking {
        // Month arguments are 0-based. The three-argument weekday form restricts the result to one
        // month, so Monday in February gives 4 and Saturday in March gives 2.
        val avgs = listOf(db.getAvgRating(2024), db.getAvgRatingForMonth(0, 2024), db.getAvgRatingForMonth(2, 2024),
                db.getAvgRatingForMonth(5, 2024), db.getAvgRatingForDay(Calendar.MONDAY, 2024),
                db.getAvgRatingForDay(Calendar.MONDAY, 1, 2024), db.getAvgRatingForDay(Calendar.SATURDAY, 2, 2024))
        // June has no moods and averages 0 rather than failing.
        assertEquals(listOf(23f / 6, 4f, 3.5f, 0f, 4.5f, 4f, 2f), avgs)

        fun List<Mood>.names() = map { it.name }.toSet()
        // The year list is compared in order, highest count first; the narrower queries are
        // compared as sets.
        assertEquals(listOf("Very good" to 3, "Bad" to 2, "Good" to 1), db.getMoodsWithIncidence(2024).map { it.mood.name to it.timesPerYear })
        assertEquals(setOf("Very good" to 2, "Bad" to 1), db.getMoodsWithIncidenceByMonth(0, 2024).map { it.mood.name to it.timesPerYear }.toSet())
        assertEquals(setOf("Very good" to 1, "Good" to 1), db.getMoodsWithIncidenceByDay(Calendar.MONDAY, 2024).map { it.mood.name to it.timesPerYear }.toSet())
        assertEquals(listOf("Good" to 1), db.getMoodsWithIncidenceByDay(Calendar.MONDAY, 1, 2024).map { it.mood.name to it.timesPerYear })

        // Very good leads with 3 uses and Good trails with 1. The moods never picked in the year
        // are Regular and Very bad.
        assertEquals(setOf("Very good"), db.getMoreFrequentMoods(2024).names())
        assertEquals(setOf("Good"), db.getLessFrequentMoods(2024).names())
        assertEquals(setOf("Regular", "Very bad"), db.getNeverUsedMoods(2024).names())
        // ties: March has Very good and Bad once each; Mondays have Very good and Good once each
        assertEquals(setOf("Very good", "Bad"), db.getMoreFrequentMoodsByMonth(2, 2024).names())
        assertEquals(setOf("Very good", "Bad"), db.getLessFrequentMoodsByMonth(2, 2024).names())
        assertEquals(setOf("Very good", "Good"), db.getMoreFrequentMoodsByDay(Calendar.MONDAY, 2024).names())
        assertEquals(setOf("Very good", "Good"), db.getLessFrequentMoodsByDay(Calendar.MONDAY, 2024).names())
        // Monday in January has only day 1, so Very good alone is the most frequent.
        assertEquals(setOf("Very good"), db.getMoreFrequentMoodsByDay(Calendar.MONDAY, 0, 2024).names())
        assertEquals(setOf("Bad"), db.getLessFrequentMoodsByDay(Calendar.SATURDAY, 2, 2024).names())
        assertEquals(setOf("Good", "Regular", "Very bad"), db.getNeverUsedMoodsByMonth(0, 2024).names())
        // Only Good is used on Mondays in February, so the other four moods are never used.
        assertEquals(setOf("Very good", "Regular", "Bad", "Very bad"), db.getNeverUsedMoodsByDay(Calendar.MONDAY, 1, 2024).names())
        assertEquals(setOf("Good", "Regular", "Very bad"), db.getNeverUsedMoodsByDay(Calendar.TUESDAY, 2024).names())
        // A month without moods has no most or least frequent mood, and all five moods count as
        // never used.
        assertEquals(emptySet<String>(), db.getMoreFrequentMoodsByMonth(5, 2024).names() + db.getLessFrequentMoodsByMonth(5, 2024).names())
        assertEquals(5, db.getNeverUsedMoodsByMonth(5, 2024).size)
    }
}
