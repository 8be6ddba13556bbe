/*
 * Inflates a promo card at the top of a tab page and fills its image, title, subtitle and click
 * handler. The tab_promo_use_inset flag picks one of two layouts. In immersive mode an insets
 * listener grows the card by the status bar height whenever insets arrive. bind can also be called
 * on its own to refill a card that already exists.
 */
package com.lornera.starcarehelper.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.lornera.starcarehelper.R

/**
 * Tab 顶部 promo 卡片。
 * - 沉浸模式：卡片延伸到状态栏下，高度 = tab_promo_height_immersive + 状态栏高度。
 * - inset 模式：使用 inset 布局，不调整高度。
 */
object TabPromoCard {

    fun attach(
        parent: ViewGroup,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        val inflater = LayoutInflater.from(parent.context)
        val useInset = parent.resources.getBoolean(R.bool.tab_promo_use_inset)
        val layout = if (useInset) R.layout.view_tab_promo_inset else R.layout.view_tab_promo_immersive
        val card = inflater.inflate(layout, parent, false)
        // Index 0 makes the card the parent's first child, ahead of any existing children.
        parent.addView(card, 0)
        bind(card, imageRes, titleRes, subtitleRes, onClick)
        if (!useInset) applyImmersivePromoHeight(card)
    }

    private fun applyImmersivePromoHeight(card: View) {
        ViewCompat.setOnApplyWindowInsetsListener(card) { v, insets ->
            val statusH = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // A 180 px base plus a 63 px status bar gives a target of 243 px.
            val target = v.resources.getDimensionPixelSize(R.dimen.tab_promo_height_immersive) + statusH
            val lp = v.layoutParams
            // Layout params are reassigned only when the height changes, because each assignment
            // requests a new layout.
            if (lp.height != target) {
                lp.height = target
                v.layoutParams = lp
            }
            // Returns the insets unconsumed, so other views still receive them.
            insets
        }
        // Requests an insets pass now, so the height is set without waiting for the next dispatch.
        ViewCompat.requestApplyInsets(card)
    }

    fun bind(
        root: View,
        @DrawableRes imageRes: Int,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int,
        onClick: (() -> Unit)? = null
    ) {
        root.findViewById<ImageView>(R.id.tab_promo_image).setImageResource(imageRes)
        root.findViewById<TextView>(R.id.tab_promo_title).setText(titleRes)
        root.findViewById<TextView>(R.id.tab_promo_subtitle).setText(subtitleRes)
        if (onClick != null) {
            root.setOnClickListener { onClick() }
        } else {
            // Passing null still leaves the view clickable, so clickability is turned off
            // explicitly afterwards.
            root.setOnClickListener(null)
            root.isClickable = false
        }
    }
}
