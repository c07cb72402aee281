// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served here): PieChart, drawn as plain arcs with a hole.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import com.github.mikephil.charting.data.PieData
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Slices proportional to the entries' values, starting at the top and going clockwise, in the
 * data set's colours, each labelled by the data set's `valueFormatter.getPieLabel`.
 */
class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        Chart<PieData>(context, attrs) {

    /** Radius of the white centre hole, in percent of the pie's radius. */
    var holeRadius: Float = 50f
        set(value) {
            field = value
            invalidate()
        }

    /** Radius of the translucent ring around the hole, in percent of the pie's radius. */
    var transparentCircleRadius: Float = 55f
        set(value) {
            field = value
            invalidate()
        }

    override fun drawData(canvas: Canvas) {
        val set = data?.dataSet ?: return
        val total = set.entries.sumOf { it.y.toDouble() }.toFloat()
        if (total <= 0f) return
        val radius = min(width, height) / 2f - 8f * density
        if (radius <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val oval = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val gap = Math.toDegrees((set.sliceSpace * density / radius).toDouble()).toFloat()

        var start = 270f
        set.entries.forEachIndexed { i, entry ->
            val sweep = entry.y / total * 360f
            fillPaint.color = set.getColor(i)
            canvas.drawArc(oval, start + gap / 2, maxOf(sweep - gap, 0f), true, fillPaint)
            start += sweep
        }

        fillPaint.color = Color.argb(100, 255, 255, 255)
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, fillPaint)
        fillPaint.color = Color.WHITE
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, fillPaint)

        textPaint.color = set.valueTextColor
        textPaint.textSize = set.valueTextSize * density
        textPaint.textAlign = Paint.Align.CENTER
        val labelRadius = radius * (100f + holeRadius) / 200f
        start = 270f
        set.entries.forEach { entry ->
            val sweep = entry.y / total * 360f
            val mid = Math.toRadians((start + sweep / 2).toDouble())
            val lx = cx + labelRadius * cos(mid).toFloat()
            val ly = cy + labelRadius * sin(mid).toFloat() + textPaint.textSize / 3
            canvas.drawText(set.valueFormatter.getPieLabel(entry.y, entry), lx, ly, textPaint)
            start += sweep
        }
    }
}
