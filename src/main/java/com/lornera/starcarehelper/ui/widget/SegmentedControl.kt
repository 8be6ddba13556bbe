/*
 * Builds a horizontal row of equal-width text segments on a rounded background and highlights one
 * of them. setSegments rebuilds every child view from a list of labels, then selects a starting
 * index. select repaints all segments and reports the index through onSelectionChanged.
 * useCompactStyle is only read inside setSegments, so it must be set before that call to take
 * effect.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

class SegmentedControl @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val labels = mutableListOf<String>()
    private val views = mutableListOf<TextView>()
    private var selectedIndex = 0
    /**
     * Called on every select with a valid index, including the one made by setSegments and repeat
     * taps on the segment already selected.
     */
    var onSelectionChanged: ((Int) -> Unit)? = null
    /** 启用紧凑样式（更小的高度、字号与内边距） */
    var useCompactStyle = false

    init {
        orientation = HORIZONTAL
        setPadding(4, 4, 4, 4)
        background = rounded(ContextCompat.getColor(context, R.color.surface_variant), 14f)
    }

    fun setSegments(items: List<String>, initial: Int = 0) {
        removeAllViews(); labels.clear(); views.clear()
        labels.addAll(items)
        items.forEachIndexed { i, s ->
            val tv = TextView(context).apply {
                // Width 0 with weight 1 splits the row evenly among all segments.
                layoutParams = LayoutParams(0, dp(if (useCompactStyle) 40 else 44), 1f)
                gravity = Gravity.CENTER
                textSize = if (useCompactStyle) 12f else 14f
                setPadding(
                    dp(if (useCompactStyle) 10 else 24),
                    dp(if (useCompactStyle) 8 else 10),
                    dp(if (useCompactStyle) 10 else 24),
                    dp(if (useCompactStyle) 8 else 10)
                )
                maxLines = 1
                isSingleLine = true
                includeFontPadding = false
                minimumWidth = if (useCompactStyle) dp(76) else 0
                text = s
                setOnClickListener { select(i) }
            }
            views.add(tv); addView(tv)
        }
        // The initial index is clamped into range, so 9 with 5 items becomes 4; an empty list
        // gives 0, which select ignores, so selectedIndex keeps its previous value.
        select(initial.coerceIn(0, (items.size - 1).coerceAtLeast(0)))
    }

    fun select(index: Int) {
        // Out-of-range indices return early without repainting or firing the callback.
        if (index !in views.indices) return
        selectedIndex = index
        val selBg = ContextCompat.getColor(context, R.color.theme_segment_selected_bg)
        val selText = ContextCompat.getColor(context, R.color.theme_segment_selected_text)
        val normalText = ContextCompat.getColor(context, R.color.text_dark)
        views.forEachIndexed { i, tv ->
            if (i == index) {
                tv.background = rounded(selBg, 12f)
                tv.setTextColor(selText)
            } else {
                tv.background = null
                tv.setTextColor(normalText)
            }
        }
        onSelectionChanged?.invoke(index)
    }

    fun getSelectedIndex(): Int = selectedIndex

    /**
     * The radius is given in dp and scaled by screen density.
     */
    private fun rounded(color: Int, r: Float): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = r * resources.displayMetrics.density }

    /**
     * Converts dp to pixels by truncating, so 44 dp at density 2.625 is 115.5 and becomes 115.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
