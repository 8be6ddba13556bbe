/*
 * Renders a horizontal row of step titles, each taking an equal share of the width. setSteps
 * rebuilds every child from scratch. Steps up to and including current use the primary color, and
 * only current is bold and selected.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/** 表单步骤条：每个步骤一个标题，已到达的步骤着主色，当前步骤加粗 */
class FormStepBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    fun setSteps(titles: List<String>, current: Int) {
        // Clearing first lets setSteps be called on every step change without piling up titles.
        // For example, current = -1 colors no step, and a current past the end colors all of them
        // with none bold.
        removeAllViews()
        titles.forEachIndexed { i, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                textSize = 12f
                isSelected = i == current
                setTypeface(typeface, if (i == current) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                setTextColor(ContextCompat.getColor(context, if (i <= current) R.color.primary else R.color.text_tertiary))
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
