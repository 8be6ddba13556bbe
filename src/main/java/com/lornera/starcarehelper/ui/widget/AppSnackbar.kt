/*
 * Shows a short Snackbar with the given text, attached through the passed view.
 */
package com.lornera.starcarehelper.ui.widget

import android.view.View
import com.google.android.material.snackbar.Snackbar

/** 应用内统一的底部提示条 */
object AppSnackbar {

    fun show(view: View, text: String) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show()
    }
}
