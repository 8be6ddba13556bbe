/*
 * Shows an integer between two pill buttons that move it down or up by step, and reports every
 * refresh through onValueChanged. A click clamps only against the bound it moves toward, while
 * setValue clamps to both. Changing min or max does not re-clamp the current value.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

class StepperView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    var step = 50
    var min = 0
    var max = 9999
    var onValueChanged: ((Int) -> Unit)? = null

    private var value = 0
    private val minus = pillButton("\u2212")
    private val plus = pillButton("+")
    private val label = TextView(context).apply {
        layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        gravity = Gravity.CENTER
        textSize = 18f
        setTextColor(ContextCompat.getColor(context, R.color.text_dark))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(minus); addView(label); addView(plus)
        // With value 30, step 50 and min 0, a click gives -20, which is clamped to 0. A click at a
        // bound still calls refresh, so the callback fires with an unchanged value.
        minus.setOnClickListener { value = (value - step).coerceAtLeast(min); refresh() }
        plus.setOnClickListener { value = (value + step).coerceAtMost(max); refresh() }
        // Runs during construction, before any listener can be set, so the label starts at 0.
        refresh()
    }

    fun setValue(v: Int) { value = v.coerceIn(min, max); refresh() }
    fun getValue(): Int = value

    private fun refresh() {
        label.text = "$value"
        onValueChanged?.invoke(value)
    }

    private fun pillButton(text: String): TextView = TextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        setPadding(28, 12, 28, 12)
        this.text = text; textSize = 20f
        setTextColor(ContextCompat.getColor(context, R.color.theme_segment_selected_text))
        setBackgroundResource(R.drawable.bg_primary_action_btn)
    }
}
