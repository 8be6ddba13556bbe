package com.lornera.starcarehelper.ui.profile

import androidx.appcompat.app.AppCompatActivity

object ProfileGuideDialog {

    fun show(activity: AppCompatActivity, onLater: () -> Unit, onGo: () -> Unit) {
    }
}
