/*
 * Wraps a content view in a FrameLayout whose first child is an inflated image layer. The image
 * fills the frame behind the content, and the caller uses the returned frame in place of the
 * content.
 */
package com.lornera.starcarehelper.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.lornera.starcarehelper.R

/** 在内容视图外包一层背景图 */
object TabPageBackground {

    fun wrap(content: View, @DrawableRes backgroundRes: Int): View {
        val context = content.context
        val frame = FrameLayout(context)
        // The frame is passed only to supply layout params; the layer is added below with explicit
        // full-size params.
        val bgLayer = LayoutInflater.from(context)
            .inflate(R.layout.view_tab_page_background, frame, false)
        bgLayer.findViewById<ImageView>(R.id.tab_page_bg_image).setImageResource(backgroundRes)
        frame.addView(bgLayer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        // Added last so it draws over the background. The content must not already have a parent,
        // or addView throws.
        frame.addView(content, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        return frame
    }
}
