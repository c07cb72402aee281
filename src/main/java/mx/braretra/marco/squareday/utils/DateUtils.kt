/*
 * Lists the days of the year that fall on a given weekday, for a whole year or for one month, and
 * capitalizes formatted date text. Each method builds its own cleared Calendar in the default time
 * zone, setting only the year and, where needed, the month. getDaysOfWeekByMonth gets its
 * day-of-year bounds from getRangeByMonth and then filters them the same way getDaysOfWeek does.
 * Lists are returned as "(a, b, ...)" by swapping the brackets in the list's toString output.
 */
package mx.braretra.marco.squareday.utils

import android.util.Pair
import java.util.Calendar
import java.util.Locale

object DateUtils {
    /**
     * Uppercases only the first character, using the root locale. Input must hold at least one
     * character, or subSequence(0, 1) throws.
     */
    fun getDateCapitalized(formattedDate: CharSequence): String {
        return formattedDate.subSequence(0, 1).toString().uppercase(Locale.ROOT) + formattedDate.subSequence(
            1,
            formattedDate.length
        )
    }

    // Days of the year falling on the given weekday, formatted as "(a, b, ...)"
    fun getDaysOfWeek(dayOfWeek: Int, year: Int): String {
        val calendar = Calendar.getInstance()
        // clear() drops the current time, so setting only YEAR leaves the date on January 1.
        // getActualMaximum then yields 365 or 366.
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        val dates = ArrayList<Int>()
        for (doy in 1..calendar.getActualMaximum(Calendar.DAY_OF_YEAR)) {
            calendar[Calendar.DAY_OF_YEAR] = doy
            // dayOfWeek uses Calendar numbering, SUNDAY = 1 to SATURDAY = 7; no match yields "()".
            if (dayOfWeek == calendar[Calendar.DAY_OF_WEEK]) {
                dates.add(doy)
            }
        }
        return dates.toString().replace("[", "(").replace("]", ")")
    }

    fun getDaysOfWeekByMonth(dayOfWeek: Int, month: Int, year: Int): String {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.set(Calendar.YEAR, year)
        val dates = ArrayList<Int>()
        // month is the zero-based Calendar.MONTH value. For example, month 1 in 2024 gives days 32
        // to 60.
        val range = getRangeByMonth(month, year)
        val begin = range.first
        val end = range.second
        for (doy in begin..end) {
            calendar[Calendar.DAY_OF_YEAR] = doy
            if (dayOfWeek == calendar[Calendar.DAY_OF_WEEK]) {
                dates.add(doy)
            }
        }
        return dates.toString().replace("[", "(").replace("]", ")")
    }

    // First and last day of the year for the given month
    fun getRangeByMonth(month: Int, year: Int): Pair<Int, Int> {
        val calendar = Calendar.getInstance()
        calendar.clear()
        // After clear(), day of month defaults to 1, so DAY_OF_YEAR is the month's first day. The
        // end day adds the month's length minus one: March 2023 gives 60 + 31 - 1 = 90.
        calendar[Calendar.MONTH] = month
        calendar[Calendar.YEAR] = year
        val dayOfYearBegin = calendar[Calendar.DAY_OF_YEAR]
        val dayOfYearEnd =
            calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + dayOfYearBegin - 1
        return Pair.create(dayOfYearBegin, dayOfYearEnd)
    }
}
