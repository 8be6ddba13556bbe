/*
 * Sets up the activity window for the main tabs according to the tab_promo_use_inset flag.
 * TabPromoCard reads the same flag, so the window and the card use the same mode.
 */
package com.lornera.starcarehelper.ui.widget

import android.graphics.Color
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lornera.starcarehelper.R

/** 主 Tab 页面的窗口与状态栏配置 */
object TabBarUi {

    fun applyMainWindow(activity: AppCompatActivity) {
        if (activity.resources.getBoolean(R.bool.tab_promo_use_inset)) {
            // inset 模式：保持默认窗口设置
            return
        }
        // 沉浸模式：内容延伸到透明状态栏下，状态栏使用深色图标
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        // A transparent status bar lets the content drawn beneath it show through, and the light
        // appearance switches the status icons to dark.
        activity.window.statusBarColor = Color.TRANSPARENT
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .isAppearanceLightStatusBars = true
    }
}
