/*
 * Captures finger strokes in two forms: a Path used for drawing and a list of point lists used for
 * export. A touch down starts a new stroke in both, each move extends the last stroke, and onDraw
 * paints the accumulated Path. exportStroke serializes the point lists with coordinates truncated
 * to whole pixels.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/**
 * 手写签名板：记录手指笔画并绘制。exportStroke 把笔画导出为文本，
 * 每笔一行 "x,y;x,y;..."，未签名时为 ""。
 */
class SignaturePad @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val strokes = mutableListOf<MutableList<Pair<Float, Float>>>()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_primary)
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    init {
        setBackgroundResource(R.drawable.bg_profile_input)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from intercepting the gesture while the user is
                // signing.
                parent?.requestDisallowInterceptTouchEvent(true)
                strokes.add(mutableListOf(event.x to event.y))
                path.moveTo(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                strokes.lastOrNull()?.add(event.x to event.y)
                path.lineTo(event.x, event.y)
            }
            else -> return super.onTouchEvent(event)
        }
        // Reached only for down and move. Any other action returned above without recording a
        // point or redrawing.
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPath(path, paint)
    }

    /**
     * Example: strokes (10.7, 20.2), (15, 25) and (3, 4) export as "10,20;15,25", then a newline,
     * then "3,4".
     */
    fun exportStroke(): String =
        strokes.joinToString("\n") { stroke -> stroke.joinToString(";") { (x, y) -> "${x.toInt()},${y.toInt()}" } }
}
