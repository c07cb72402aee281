/*
 * Maps bar-chart x positions to month names, one-based, so x value 1 labels months[0].
 */
package mx.braretra.marco.squareday

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.formatter.ValueFormatter
import mx.braretra.marco.squareday.data.model.PeriodSummary

internal class MonthAxisFormatter(private val barData: BarData, private val months: List<PeriodSummary>) : ValueFormatter() {

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            // A null name shows "Error"; values below 1 or past the list end throw.
            return months[value.toInt() - 1].name ?: "Error"
        }
}
