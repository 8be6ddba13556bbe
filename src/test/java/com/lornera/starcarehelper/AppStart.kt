package com.lornera.starcarehelper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lornera.starcarehelper.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Start command's host part (mvn -B test -Dtest=AppStart): starts the launcher activity under
 * Robolectric and prints every visible text of the screen, one per line, then any open dialog's.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val lines = mutableListOf<String>()
        collect(activity.window.decorView, lines)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { collect(it.window!!.decorView, lines) }
        println(lines.joinToString("\n"))
    }

    private fun collect(v: View, out: MutableList<String>) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
