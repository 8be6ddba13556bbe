/*
 * These Robolectric tests cover the elder-profile flow. The first launch of MainActivity shows a
 * guide dialog, and its go button opens ProfileSetupActivity. The setup screen prefills from
 * ProfileStore, refuses a blank name and writes every field back to the store when it saves.
 */
package com.lornera.starcarehelper

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lornera.starcarehelper.ui.main.MainActivity
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.util.ProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Test
    fun guideShownOnceAndGoOpensSetup() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        // The guide is the latest dialog Robolectric recorded after the first launch. Its title is
        // found by a search of its views for the exact text.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("完善长辈档案", findText(dialog.window!!.decorView, "完善长辈档案"))
        dialog.findViewById<View>(R.id.btn_go).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // A later start does not show it again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        // The second launch must not record a new dialog, so the latest one is still the first
        // guide.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    /**
     * Walks the view tree depth first and returns s from the first TextView whose text matches it
     * exactly, or null if none does.
     */
    private fun findText(v: View, s: String): String? = when {
        v is TextView && v.text.toString() == s -> s
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), s) }
        else -> null
    }

    @Test
    fun setupPrefillsSavesAndRefusesEmptyName() {
        ProfileStore.setName("王芳")
        ProfileStore.setHospital("市一院")
        val a = Robolectric.buildActivity(ProfileSetupActivity::class.java).setup().get()
        fun et(id: Int) = a.findViewById<EditText>(id)
        assertEquals("王芳", et(R.id.et_name).text.toString())
        assertEquals("市一院", et(R.id.et_hospital).text.toString())

        // A name of only spaces counts as empty. The save is refused with a toast, the screen
        // stays open and the stored name is left unchanged.
        et(R.id.et_name).setText("  ")
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("请填写长辈姓名", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing || ProfileStore.isProfileFilled())
        assertEquals("王芳", ProfileStore.getName())

        // The hospital field is not retyped, so the saved hospital must be the prefilled value,
        // kept through the save.
        et(R.id.et_name).setText("李秀英")
        et(R.id.et_age).setText("82")
        et(R.id.et_c2_phone).setText("13800000000")
        a.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("档案已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing && ProfileStore.isProfileFilled())
        assertEquals(listOf("李秀英", "82", "市一院", "13800000000"),
            listOf(ProfileStore.getName(), ProfileStore.getAge(), ProfileStore.getHospital(), ProfileStore.getContact2Phone()))
    }
}
