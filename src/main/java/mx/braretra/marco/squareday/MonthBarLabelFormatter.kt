/*
 * Formats each month bar's value to one decimal in the default locale, so 2.04 becomes 2.0.
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.ValueFormatter

internal class MonthBarLabelFormatter : ValueFormatter() {

    override fun getBarLabel(barEntry: BarEntry?): String {
        return String.format("%.1f", barEntry?.y)
    }
}
