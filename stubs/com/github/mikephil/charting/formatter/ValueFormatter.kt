// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the formatter base class the app's label formatters extend.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieEntry

/** Turns chart values into label text. Every hook falls back to [getFormattedValue]. */
abstract class ValueFormatter {

    open fun getFormattedValue(value: Float): String = value.toString()

    open fun getAxisLabel(value: Float, axis: AxisBase?): String = getFormattedValue(value)

    open fun getBarLabel(barEntry: BarEntry?): String = getFormattedValue(barEntry?.y ?: 0f)

    open fun getPieLabel(value: Float, pieEntry: PieEntry?): String = getFormattedValue(value)
}
