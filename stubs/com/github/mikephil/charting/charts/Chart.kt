// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): the view base class of BarChart and PieChart.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend

/** A view that holds chart [data] and draws it plainly (no touch, no animation). */
abstract class Chart<D : Any>(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** The data to draw; setting it redraws the chart. */
    var data: D? = null
        set(value) {
            field = value
            invalidate()
        }

    val description: Description = Description()
    val legend: Legend = Legend()

    protected val density: Float get() = resources.displayMetrics.density

    protected val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** Draws the chart at once: this stand-in does not animate, it only redraws. */
    fun animateY(durationMillis: Int) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data != null) drawData(canvas)
        if (description.isEnabled && description.text.isNotEmpty()) {
            textPaint.color = Color.BLACK
            textPaint.textSize = 8f * density
            textPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(description.text, width - 4f * density, height - 4f * density, textPaint)
        }
    }

    protected abstract fun drawData(canvas: Canvas)
}
