/*
 * Draws a simple bar chart from the list given to submitData. Each bar gets an equal-width slot,
 * bars are scaled against the largest value, and every slot has a centred label underneath. A null
 * value leaves its slot empty apart from the label.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/**
 * 柱状图：每根柱一个标签，value 为 null 时只画标签（当天无记录）。
 */
class BarChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    data class Bar(val label: String, val value: Float?)

    private var bars = emptyList<Bar>()

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_tertiary)
        textSize = 10f * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    fun submitData(list: List<Bar>) {
        bars = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (bars.isEmpty()) return
        val density = resources.displayMetrics.density
        val labelH = 16f * density
        // The scale ceiling is the largest non-null value, but at least 1. For example, values 2,
        // 5 and null give maxValue 5, while all-null data scales against 1.
        val maxValue = (bars.mapNotNull { it.value }.maxOrNull() ?: 0f).coerceAtLeast(1f)
        // Example: a width of 300 px with 6 bars gives a slot of 50, a bar width of 25, and the
        // third bar centred at x = 125.
        val slot = width.toFloat() / bars.size
        val barW = slot * 0.5f
        val chartH = height - labelH
        bars.forEachIndexed { i, bar ->
            val cx = slot * i + slot / 2
            bar.value?.let { v ->
                val top = chartH - chartH * (v / maxValue).coerceIn(0f, 1f)
                canvas.drawRoundRect(cx - barW / 2, top, cx + barW / 2, chartH, 4f * density, 4f * density, barPaint)
            }
            canvas.drawText(bar.label, cx, height - 4f * density, labelPaint)
        }
    }
}
