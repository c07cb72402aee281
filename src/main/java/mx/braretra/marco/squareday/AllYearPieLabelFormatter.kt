/*
 * Labels each pie slice with its value cut to a whole number, so 12.7 shows as 12.
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter

internal class AllYearPieLabelFormatter : ValueFormatter() {
    override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
        return value.toInt().toString()
    }
}
