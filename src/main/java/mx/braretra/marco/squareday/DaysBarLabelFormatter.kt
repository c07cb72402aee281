/*
 * Formats each bar's value with one decimal in the default locale, so 3.46 shows as 3.5.
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

internal class DaysBarLabelFormatter : ValueFormatter() {

    override fun getBarLabel(barEntry: BarEntry?): String {
        return String.format("%.1f", barEntry?.y)
    }
}
