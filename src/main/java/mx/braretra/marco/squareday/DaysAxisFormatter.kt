/*
 * Maps bar-chart x positions to day names from the summary list, one-based, so x value 1 labels
 * days[0].
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.formatter.ValueFormatter
import mx.braretra.marco.squareday.data.model.PeriodSummary

internal class DaysAxisFormatter(private val barData: BarData, private val days: List<PeriodSummary>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // A null name shows "Error"; x values below 1 or past the list end throw.
        return days[value.toInt() - 1].name ?: "Error"
    }
}
