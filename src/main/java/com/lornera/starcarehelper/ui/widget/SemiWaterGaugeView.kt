/*
 * Draws a half-ring gauge whose filled arc and centred percentage label follow progressPercent.
 * The value is kept between 0 and 100, and setting it redraws the view. The view's size is fixed
 * regardless of the parent's constraints.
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

class SemiWaterGaugeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    var progressPercent: Float = 0f
        set(value) { field = value.coerceIn(0f, 100f); invalidate() }

    private val stroke = dp(10f)
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.primary_light)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = stroke
        color = ContextCompat.getColor(context, R.color.primary)
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.primary_dark)
        textAlign = Paint.Align.CENTER; isFakeBoldText = true; textSize = sp(16f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores both measure specs and always reports 120 by 72 dp.
        val w = dp(120f).toInt(); val h = dp(72f).toInt()
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = stroke / 2f
        // The oval is twice the view height, so its centre sits on the bottom edge and only the
        // upper half shows. Insetting by half the stroke keeps the stroke inside the bounds.
        val rect = RectF(half, half, width - half, height * 2f - half)
        canvas.drawArc(rect, 180f, 180f, false, track)
        // Starts at the left end and sweeps clockwise over the top, so 50 percent sweeps 90
        // degrees and ends at the top.
        canvas.drawArc(rect, 180f, progressPercent / 100f * 180f, false, fill)
        // toInt truncates, so 66.9 shows as 66%.
        canvas.drawText("${progressPercent.toInt()}%", width / 2f, height - dp(4f), textPaint)
    }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics
    )
}
