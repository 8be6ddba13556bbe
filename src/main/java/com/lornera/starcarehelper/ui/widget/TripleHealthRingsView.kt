/*
 * Draws three concentric progress rings, each over a full-circle track, with a title and subtitle
 * centred inside. The outer ring shows chronicProgress, the middle one careProgress and the inner
 * one riskProgress, and each value is kept between 0 and 100. Setting any progress or text redraws
 * the view. The view is always measured as a 160 dp square, and one arc paint is recoloured for
 * each ring while drawing.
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

class TripleHealthRingsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var centerTitle: String = ""
        set(value) { field = value; invalidate() }
    var centerSubtitle: String = ""
        set(value) { field = value; invalidate() }

    var careProgress: Float = 0f
        set(value) { field = value.coerceIn(0f, 100f); invalidate() }
    var chronicProgress: Float = 0f
        set(value) { field = value.coerceIn(0f, 100f); invalidate() }
    var riskProgress: Float = 0f
        set(value) { field = value.coerceIn(0f, 100f); invalidate() }

    private val stroke = dp(7f)
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.primary_light)
    }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary_dark)
        textAlign = Paint.Align.CENTER; isFakeBoldText = true
        textSize = sp(18f)
    }
    private val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textAlign = Paint.Align.CENTER
        textSize = sp(10f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores both measure specs.
        val s = dp(160f).toInt()
        setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Leaves one stroke width of margin at the edge. At density 2 the view is 320 px, so the
        // outer radius is 160 - 14 = 146 px, the middle about 114 px and the inner about 82 px.
        // Ring centres about 32 px apart keep the 14 px strokes from overlapping.
        val outer = (width.coerceAtMost(height) / 2f) - stroke
        val rings = listOf(
            Triple(outer, chronicProgress, R.color.secondary_dark),
            Triple(outer * 0.78f, careProgress, R.color.primary),
            Triple(outer * 0.56f, riskProgress, R.color.badge_red)
        )
        rings.forEach { (radius, prog, colorRes) ->
            val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
            trackPaint.strokeWidth = stroke
            // Track and arc both start at 12 o'clock (-90 degrees), so 25 percent sweeps 90
            // degrees clockwise to 3 o'clock.
            canvas.drawArc(rect, -90f, 360f, false, trackPaint)
            arcPaint.strokeWidth = stroke
            // The colour is set before each arc because all three rings share this paint.
            arcPaint.color = ContextCompat.getColor(context, colorRes)
            canvas.drawArc(rect, -90f, prog / 100f * 360f, false, arcPaint)
        }
        // The title baseline sits 4 sp above the centre and the subtitle 14 sp below it, so the
        // two lines frame the middle.
        canvas.drawText(centerTitle, cx, cy - sp(4f), titlePaint)
        canvas.drawText(centerSubtitle, cx, cy + sp(14f), subPaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics
    )
}
