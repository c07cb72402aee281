// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): data sets and chart data (DataSet, BarDataSet, PieDataSet, BarData, PieData).
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

/** Entries plus the look of their value labels. [valueTextSize] is in dp. */
abstract class DataSet<T : Entry>(val entries: List<T>, val label: String?) {
    /** Colours used in turn, one per entry. */
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    /** Formats the value labels drawn on bars and slices. */
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}
    var valueTextColor: Int = Color.BLACK
    var valueTextSize: Float = 10f

    internal fun getColor(index: Int): Int = if (colors.isEmpty()) Color.GRAY else colors[index % colors.size]
}

class BarDataSet(entries: List<BarEntry>, label: String?) : DataSet<BarEntry>(entries, label)

class PieDataSet(entries: List<PieEntry>, label: String?) : DataSet<PieEntry>(entries, label) {
    /** Gap between slices, in dp. */
    var sliceSpace: Float = 0f
}

class BarData(val dataSet: BarDataSet)

class PieData(val dataSet: PieDataSet)
