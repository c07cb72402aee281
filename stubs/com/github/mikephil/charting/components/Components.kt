// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): chart components (Description, Legend, AxisBase, XAxis, YAxis).
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.ValueFormatter

/** Anything a chart can switch off. */
abstract class ComponentBase {
    var isEnabled: Boolean = true
}

/** Text drawn in the chart's bottom-right corner. */
class Description : ComponentBase() {
    var text: String = ""
}

/** The legend; this stand-in never draws one, it only keeps the switch. */
class Legend : ComponentBase()

abstract class AxisBase : ComponentBase() {
    /** Formats the axis labels; null shows the plain value. */
    var valueFormatter: ValueFormatter? = null
    /** Smallest step between labels (0 = one label per entry). */
    var granularity: Float = 0f
    /** Lowest value of the axis; NaN means "from the data". */
    var axisMinimum: Float = Float.NaN
    internal var drawGridLines: Boolean = true
        private set

    fun setDrawGridLines(enabled: Boolean) {
        drawGridLines = enabled
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    var position: XAxisPosition = XAxisPosition.TOP
    /** Rotation of the labels in degrees (-90 = reading upwards). */
    var labelRotationAngle: Float = 0f
}

class YAxis : AxisBase()
