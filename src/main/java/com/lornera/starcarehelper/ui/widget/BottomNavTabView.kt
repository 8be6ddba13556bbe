/*
 * One bottom navigation tab, laid out vertically with a 24 dp icon above a text label. bind sets
 * the icon, the text and the accessibility description. Overriding setSelected keeps the icon tint
 * and text color in step with the view's selected state.
 */
package com.lornera.starcarehelper.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R

/** 底部导航的一个 Tab：图标在上、文字在下，选中时着主色 */
class BottomNavTabView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val label = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(icon, LayoutParams(size, size))
        label.textSize = 11f
        label.gravity = Gravity.CENTER
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Called in init so the tab shows unselected colors before any bind or selection change.
        applyTint()
    }

    fun bind(@DrawableRes iconRes: Int, text: String) {
        icon.setImageResource(iconRes)
        label.text = text
        contentDescription = text
    }

    /**
     * Every selection change made through setSelected repaints both the icon and the label via
     * applyTint.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyTint()
    }

    private fun applyTint() {
        val color = ContextCompat.getColor(context, if (isSelected) R.color.tab_selected else R.color.tab_unselected)
        icon.imageTintList = ColorStateList.valueOf(color)
        label.setTextColor(color)
    }
}
