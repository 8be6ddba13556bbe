/*
 * Draws a fixed-size ring whose foreground arc and centred text show a progress value from 0 to
 * 100. Assigning progress clamps it and redraws only when the stored value changes. onDraw
 * recomputes the ring geometry from the current size on each pass and reuses one RectF.
 * applyDashboardTheme recolours the three paints in place, so it can be called at any time after
 * construction.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/**
 * 自定义进度环控件。
 *
 * 通过 [progress] 驱动，范围 0~100，内部 Canvas 绘制底环 + 前景弧，
 * 中央文字使用 FakeBoldText + 主题色。
 *
 * 调用 [applyDashboardTheme] 可将主色切到 primary_dark、底环切到 primary_light。
 */
class RingProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var progress: Float = 0f
        set(value) {
            // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0. Setting an equal
            // value skips the redraw.
            val clamped = value.coerceIn(0f, 100f)
            if (field != clamped) {
                field = clamped
                invalidate()
            }
        }

    private val strokeWidthPx: Float = resources.getDimension(R.dimen.ring_progress_stroke)

    // 默认配色，引用语义色资源
    private val trackColor: Int = ContextCompat.getColor(context, R.color.header_teal_track)
    private val foregroundColor: Int = ContextCompat.getColor(context, R.color.header_text_primary)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = trackColor
        strokeCap = Paint.Cap.ROUND
    }

    private val foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = strokeWidthPx
        color = foregroundColor
        strokeCap = Paint.Cap.ROUND
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = foregroundColor
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics
        )
    }

    private val arcRect = RectF()

    /** 切换到工作台风格配色。 */
    fun applyDashboardTheme() {
        val tealDark = ContextCompat.getColor(context, R.color.primary_dark)
        foregroundPaint.color = tealDark
        textPaint.color = tealDark
        // trackColor and foregroundColor keep the default colours; only the paints change.
        trackPaint.color = ContextCompat.getColor(context, R.color.primary_light)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored. The view is always a square sized by the
        // ring_progress_size dimension.
        val size = resources.getDimensionPixelSize(R.dimen.ring_progress_size)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = strokeWidthPx / 2f
        val w = width.coerceAtMost(height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // Half the stroke is subtracted so the stroke, centred on the radius, fits inside the
        // smaller side. For example, a 100 px view with a 10 px stroke gives radius 45, with the
        // stroke reaching out to 50.
        val radius = w / 2f - pad
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // 底环
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint)

        // 前景弧
        val sweep = progress / 100f * 360f
        // Progress 25 gives a 90-degree sweep starting at -90, running clockwise from the top. At
        // 0, only the track is drawn.
        if (sweep > 0f) {
            canvas.drawArc(arcRect, -90f, sweep, false, foregroundPaint)
        }

        // 中央百分比文字
        val percentText = "${progress.toInt()}%"
        // toInt truncates, so 99.9 shows as 99%. Ascent is negative and descent positive, so
        // subtracting their average puts the text's vertical centre on cy.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(percentText, cx, baseline, textPaint)
    }
}
