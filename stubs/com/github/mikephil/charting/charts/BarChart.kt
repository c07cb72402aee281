// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): BarChart, drawn as one plain rect per entry.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

/**
 * Bars scaled to the largest y, each with its label from the data set's
 * `valueFormatter.getBarLabel`, and x labels from `xAxis.valueFormatter.getAxisLabel`.
 */
class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        Chart<BarData>(context, attrs) {

    val xAxis: XAxis = XAxis()
    val axisLeft: YAxis = YAxis()
    val axisRight: YAxis = YAxis()

    private var fitBars = false
    /** left, top, right, bottom in px; null = a default margin. */
    private var offsets: FloatArray? = null

    /**
     * In MPAndroidChart setFitBars widens the x range by half a bar on each side so the outer bars
     * are not cut off; here it only widens the bars, to 0.85 of a slot instead of 0.7.
     */
    fun setFitBars(enabled: Boolean) {
        fitBars = enabled
        invalidate()
    }

    fun setViewPortOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        offsets = floatArrayOf(left, top, right, bottom)
        invalidate()
    }

    override fun drawData(canvas: Canvas) {
        val set = data?.dataSet ?: return
        val entries = set.entries
        if (entries.isEmpty()) return
        // Without set offsets this stub uses a fixed 16 dp margin, while MPAndroidChart calculates
        // its offsets itself.
        val o = offsets ?: FloatArray(4) { 16f * density }
        val content = RectF(o[0], o[1], width - o[2], height - o[3])
        if (content.width() <= 0f || content.height() <= 0f) return

        val minX = entries.minOf { it.x }
        val maxX = entries.maxOf { it.x }
        val minY = if (axisLeft.axisMinimum.isNaN()) minOf(0f, entries.minOf { it.y }) else axisLeft.axisMinimum
        val maxY = maxOf(entries.maxOf { it.y }, minY + 1e-6f)
        // One slot per unit of x (or per entry when all x are equal); fitBars only widens the bars.
        val slots = maxOf(maxX - minX + 1f, 1f)
        val slot = content.width() / slots
        val barWidth = slot * (if (fitBars) 0.85f else 0.7f)
        fun xPos(x: Float) = content.left + (x - minX + 0.5f) * slot
        // The tallest bar leaves room above it for its value label.
        val barsTop = content.top + (set.valueTextSize + 2f) * density
        fun yPos(y: Float) = content.bottom - (y - minY) / (maxY - minY) * (content.bottom - barsTop)

        val linePaint = Paint().apply { color = Color.GRAY; strokeWidth = density }
        val gridPaint = Paint().apply { color = Color.LTGRAY; strokeWidth = density / 2 }
        // Only a top and a middle grid line are drawn, and no y-axis labels, unlike
        // MPAndroidChart, which draws both at each y-axis step.
        if (axisLeft.isEnabled && axisLeft.drawGridLines) {
            canvas.drawLine(content.left, content.top, content.right, content.top, gridPaint)
            canvas.drawLine(content.left, content.centerY(), content.right, content.centerY(), gridPaint)
        }
        val step = if (xAxis.granularity > 0f) xAxis.granularity else 1f
        val labelXs = generateSequence(minX) { it + step }.takeWhile { it <= maxX + 1e-3f }.toList()
        if (xAxis.isEnabled && xAxis.drawGridLines) {
            labelXs.forEach { canvas.drawLine(xPos(it), content.top, xPos(it), content.bottom, gridPaint) }
        }
        if (axisLeft.isEnabled) canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint)
        if (axisRight.isEnabled) canvas.drawLine(content.right, content.top, content.right, content.bottom, linePaint)
        val axisY = if (xAxis.position == XAxis.XAxisPosition.BOTTOM) content.bottom else content.top
        if (xAxis.isEnabled) canvas.drawLine(content.left, axisY, content.right, axisY, linePaint)

        textPaint.textSize = set.valueTextSize * density
        entries.forEachIndexed { i, entry ->
            val cx = xPos(entry.x)
            val top = yPos(entry.y)
            val base = yPos(maxOf(minY, 0f))
            fillPaint.color = set.getColor(i)
            canvas.drawRect(cx - barWidth / 2, minOf(top, base), cx + barWidth / 2, maxOf(top, base), fillPaint)
            textPaint.color = set.valueTextColor
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(set.valueFormatter.getBarLabel(entry), cx, minOf(top, base) - 2f * density, textPaint)
        }

        if (!xAxis.isEnabled) return
        textPaint.color = Color.BLACK
        textPaint.textSize = 10f * density
        for (x in labelXs) {
            val label = xAxis.valueFormatter?.getAxisLabel(x, xAxis) ?: x.toString()
            val cx = xPos(x)
            val bottom = xAxis.position == XAxis.XAxisPosition.BOTTOM
            val ly = if (bottom) axisY + 4f * density else axisY - 4f * density
            canvas.save()
            if (xAxis.labelRotationAngle != 0f) {
                // Rotated labels hang from the axis, ending at the anchor point.
                canvas.rotate(xAxis.labelRotationAngle, cx, ly)
                textPaint.textAlign = if (bottom) Paint.Align.RIGHT else Paint.Align.LEFT
                canvas.drawText(label, cx, ly + textPaint.textSize / 3, textPaint)
            } else {
                textPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(label, cx, if (bottom) ly + textPaint.textSize else ly, textPaint)
            }
            canvas.restore()
        }
    }
}
