// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): chart entries (Entry, BarEntry, PieEntry).
package com.github.mikephil.charting.data

/** One point of a chart: [x] is its position, [y] its value. */
open class Entry(var x: Float, var y: Float)

/** One bar, at [x] with height [y]. */
class BarEntry(x: Float, y: Float) : Entry(x, y)

/** One slice; its value is kept in [y]. */
class PieEntry(value: Float) : Entry(0f, value)
