/*
 * Checks pure calculations the screens rely on: day-of-year ranges per month, lists of weekday
 * days, date capitalization, shade palettes derived from a colour, file size text, and chart label
 * and axis formatting. Each assertion pins concrete inputs to exact outputs.
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import mx.braretra.marco.squareday.data.model.PeriodSummary
import mx.braretra.marco.squareday.utils.ColorUtils
import mx.braretra.marco.squareday.utils.DateUtils
import mx.braretra.marco.squareday.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun monthRangesAndWeekdayListsFollowTheCalendar() {
        fun range(month: Int, year: Int) = DateUtils.getRangeByMonth(month, year).let { it.first to it.second }
        // Months are 0-based, and ranges are 1-based day-of-year pairs. Leap 2024 ends February at
        // 60, so March starts at 61, one day later than in 2023.
        assertEquals(listOf(1 to 31, 32 to 60, 61 to 91, 336 to 366), listOf(0, 1, 2, 11).map { range(it, 2024) })
        assertEquals(listOf(1 to 31, 32 to 59, 60 to 90, 335 to 365), listOf(0, 1, 2, 11).map { range(it, 2023) })

        // Jan 1 2024 is a Monday, so Mondays start at day 1 and number 53 across 366 days. The
        // result is a parenthesized comma list, counted by splitting on commas.
        val mondays2024 = DateUtils.getDaysOfWeek(Calendar.MONDAY, 2024)
        assertEquals("(1, 8, 15", mondays2024.take(9))
        assertEquals(53, mondays2024.split(",").size)
        assertEquals("(7, 14", DateUtils.getDaysOfWeek(Calendar.SUNDAY, 2024).take(6))
        assertEquals(", 366)", DateUtils.getDaysOfWeek(Calendar.TUESDAY, 2024).takeLast(6))
        assertEquals(52, DateUtils.getDaysOfWeek(Calendar.MONDAY, 2023).split(",").size)
        // The month argument is 0-based here too. February 2024 begins on a Thursday, day 32,
        // while in 2023 the first Thursday of February is day 33.
        assertEquals("(32, 39, 46, 53, 60)", DateUtils.getDaysOfWeekByMonth(Calendar.THURSDAY, 1, 2024))
        assertEquals("(33, 40, 47, 54)", DateUtils.getDaysOfWeekByMonth(Calendar.THURSDAY, 1, 2023))
        assertEquals("(335, 342, 349, 356, 363)", DateUtils.getDaysOfWeekByMonth(Calendar.FRIDAY, 11, 2023))
        // Only the first letter is raised.
        assertEquals("Monday, january 1", DateUtils.getDateCapitalized("monday, january 1"))
    }

    @Test
    fun similarColoursStaySixDistinctShadesAtTheChannelEdges() {
        // Neighbouring shades differ by 0x14 in every channel; black gives six lighter greys and
        // white gives six darker ones.
        val grey = listOf("#141414", "#282828", "#3C3C3C", "#505050", "#646464", "#787878")
        assertEquals(grey, ColorUtils.getSimilarColors("#000000").toList())
        val light = listOf("#878787", "#9B9B9B", "#AFAFAF", "#C3C3C3", "#D7D7D7", "#EBEBEB")
        assertEquals(light, ColorUtils.getSimilarColors("#FFFFFF").toList())
        assertEquals(light, ColorUtils.getSimilarColors("#ffffff").toList())
        // Here green steps by 0x14 around 0xAB and skips the base value itself, going from 0x97
        // straight to 0xBF.
        assertEquals(listOf("#126F34", "#12830C", "#129720", "#26BF48", "#3AD35C", "#4EE770"),
                ColorUtils.getSimilarColors("#12ab34").toList())
    }

    @Test
    fun fileSizesSwitchUnitAboveEachPowerOf1024() {
        val sizes = listOf(0L, 1L, 1024L, 1025L, 1536L, 1048576L, 1048577L, 1073741824L, 1073741825L, 5368709120L)
        // Units change only once a size exceeds a power of 1024: 1024 stays "1024 B" and 1025
        // becomes "1.00 KB". Zero shows "-".
        assertEquals(listOf("-", "1 B", "1024 B", "1.00 KB", "1.50 KB", "1024.00 KB", "1.00 MB", "1024.00 MB", "1.00 GB",
                "5.00 GB"), sizes.map { FileUtils.getFormattedFileSize(it) })
    }

    @Test
    fun chartLabelsShowWholeCountsOneDecimalAndThePeriodOfEachBar() {
        // The pie label truncates 7.9 to 7, while the bar labels round to one decimal.
        assertEquals("7", AllYearPieLabelFormatter().getPieLabel(7.9f, null))
        assertEquals("4.1", MonthBarLabelFormatter().getBarLabel(BarEntry(1f, 4.06f)))
        assertEquals("3.5", DaysBarLabelFormatter().getBarLabel(BarEntry(1f, 3.47f)))
        val periods = listOf("A", "B", "C").map { PeriodSummary(it, 0f, listOf(), listOf(), listOf(), listOf(), listOf()) }
        val data = BarData(BarDataSet(listOf(), null))
        // Axis value x picks period x − 1, so 1 and 3 give the first and third names.
        assertEquals(listOf("A", "C"), listOf(1f, 3f).map { MonthAxisFormatter(data, periods).getAxisLabel(it, null) })
        assertEquals(listOf("A", "C"), listOf(1f, 3f).map { DaysAxisFormatter(data, periods).getAxisLabel(it, null) })
    }
}
