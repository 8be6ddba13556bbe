/*
 * Shows a dialog inflated from dialog_profile_guide with two buttons. Each button dismisses the
 * dialog before running the callback the caller supplied for it.
 */
package com.lornera.starcarehelper.ui.profile

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R

/** 首次进入时提示完善档案：稍后 / 去填写，两个按钮都会关闭对话框 */
object ProfileGuideDialog {

    fun show(activity: AppCompatActivity, onLater: () -> Unit, onGo: () -> Unit) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_profile_guide, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // The dialog is dismissed before the callback runs, so it is already closing by the time
        // the callback does anything.
        view.findViewById<View>(R.id.btn_later).setOnClickListener {
            dialog.dismiss()
            onLater()
        }
        view.findViewById<View>(R.id.btn_go).setOnClickListener {
            dialog.dismiss()
            onGo()
        }
        dialog.show()
    }
}
