/*
 * Plots a list of systolic/diastolic readings as two polylines over a shared vertical scale.
 * Callers pass points through submitData, which stores the list and requests a redraw. onDraw then
 * derives the value range from the non-null readings, maps each value with the local yPos function
 * and spaces points evenly across the padded width. The target fields are read during drawing,
 * both for the optional band and for deciding which systolic dots are drawn red.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/**
 * 血压趋势折线图
 *
 * 显示收缩压(实线)和舒张压(虚线)趋势，目标范围色带，超标标红
 */
class LineChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Either reading may be null. A null value is left out of its line and dots, but the point
     * still takes an x slot and gets its label.
     */
    data class Point(val label: String, val systolic: Int?, val diastolic: Int?)

    private var points = emptyList<Point>()
    /**
     * Setting these three does not call invalidate. A change appears on the next redraw, for
     * example after submitData.
     */
    var targetBandEnabled = false
    var targetSysMin = 90
    var targetSysMax = 140

    private val sysPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
        strokeWidth = dp(2f)
        style = Paint.Style.STROKE
    }
    private val diaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.secondary_dark)
        strokeWidth = dp(1.5f)
        style = Paint.Style.STROKE
        pathEffect = DashPathEffect(floatArrayOf(dp(4f), dp(3f)), 0f)
    }
    private val sysDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary)
        style = Paint.Style.FILL
    }
    private val diaDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.secondary_dark)
        style = Paint.Style.FILL
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_tertiary)
        textSize = sp(10f)
        textAlign = Paint.Align.CENTER
    }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_tertiary)
        textSize = sp(13f)
        textAlign = Paint.Align.CENTER
    }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1F000000")
        strokeWidth = dp(0.5f)
    }

    /**
     * Replaces the whole data set and schedules onDraw, where every scale and position value is
     * recomputed from it.
     */
    fun submitData(list: List<Point>) {
        points = list
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val allSys = points.mapNotNull { it.systolic }
        val allDia = points.mapNotNull { it.diastolic }
        // An empty list also lands here, since it yields no readings. The placeholder text is
        // centred on the view.
        if (allSys.isEmpty() && allDia.isEmpty()) {
            canvas.drawText("暂无血压数据", width / 2f, height / 2f, emptyPaint)
            return
        }

        // The scale is padded by 10 on each side and bounded to 40..220. Example: readings 70..150
        // give yMin 60 and yMax 160, a range of 100.
        val yMin = (allSys + allDia).min().let { (it - 10).coerceAtLeast(40) }
        val yMax = (allSys + allDia).max().let { (it + 10).coerceAtMost(220) }
        // Clamping can narrow the span: all readings 215 give 205..220, a span of 15. The range is
        // then raised to 20, so yPos never divides by zero.
        val yRange = (yMax - yMin).coerceAtLeast(20)

        val padL = dp(28f)
        val padR = dp(16f)
        val padT = dp(12f)
        val padB = dp(20f)

        // Maps a reading to a y coordinate, with yMax at the top padding edge and yMin at height -
        // padB. With the example above, 110 lands exactly halfway down the plot area.
        fun yPos(v: Int): Float = padT + (1f - (v - yMin).toFloat() / yRange) * (height - padT - padB)

        // 水平网格线
        for (i in 0..4) {
            // Five evenly spaced lines run from the top edge (i = 0) to the bottom edge (i = 4) of
            // the plot area.
            val y = padT + (height - padT - padB) * i / 4
            canvas.drawLine(padL, y, width - padR, y, gridPaint)
        }

        if (points.isEmpty()) return

        // With n points, the first sits at padL and the last at width - padR. For example, a 300
        // px plot width with 4 points gives stepX 100. A single point uses 0 and is centred
        // instead.
        val stepX = if (points.size > 1) (width - padL - padR) / (points.size - 1) else 0f

        // 目标范围色带（可选）
        if (targetBandEnabled) {
            val bandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#334CAF50")
                style = Paint.Style.FILL
            }
            // Both limits are clamped into yMin..yMax so the band stays inside the plotted range.
            // The top edge comes from targetSysMax because larger values map to smaller y.
            canvas.drawRect(padL, yPos(targetSysMax.coerceIn(yMin, yMax)), width - padR, yPos(targetSysMin.coerceIn(yMin, yMax)), bandPaint)
        }

        // 收缩压实线
        val sysPath = Path()
        // The path starts with moveTo at the first non-null reading and later readings are joined
        // with lineTo. A null reading is therefore bridged rather than breaking the line.
        var isFirst = true
        points.forEachIndexed { i, pt ->
            val x = if (points.size > 1) padL + i * stepX else (padL + width - padR) / 2
            pt.systolic?.let { v ->
                val y = yPos(v)
                if (isFirst) { sysPath.moveTo(x, y); isFirst = false } else sysPath.lineTo(x, y)
                // 标红异常点
                if (v > targetSysMax || v < targetSysMin) {
                    val redPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = ContextCompat.getColor(context, R.color.badge_red); style = Paint.Style.FILL
                    }
                    // Systolic readings outside targetSysMin..targetSysMax get a larger red dot
                    // whether or not the band is shown.
                    canvas.drawCircle(x, y, dp(5f), redPaint)
                } else canvas.drawCircle(x, y, dp(3f), sysDotPaint)
            }
            // X轴标签（取标签末两位字符）
            canvas.drawText(pt.label.takeLast(2), x, height - dp(4f), labelPaint)
        }
        // The line is stroked after all dots, so it is drawn over them.
        canvas.drawPath(sysPath, sysPaint)

        // 舒张压虚线
        val diaPath = Path()
        // Reset so the diastolic path begins with its own moveTo.
        isFirst = true
        points.forEachIndexed { i, pt ->
            val x = if (points.size > 1) padL + i * stepX else (padL + width - padR) / 2
            pt.diastolic?.let { v ->
                val y = yPos(v)
                if (isFirst) { diaPath.moveTo(x, y); isFirst = false } else diaPath.lineTo(x, y)
                canvas.drawCircle(x, y, dp(2.5f), diaDotPaint)
            }
        }
        // Diastolic readings are not checked against any target range.
        canvas.drawPath(diaPath, diaPaint)
    }

    /**
     * These convert dp and sp to pixels with the display metrics. The paint fields above call them
     * during construction.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity
}
