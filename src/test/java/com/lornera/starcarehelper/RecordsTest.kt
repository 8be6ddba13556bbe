/*
 * Robolectric tests host RecordsFragment and HandbookFragment in a bare AppCompatActivity, then
 * check both the views and the util stores behind them. Each test seeds or edits ProfileStore,
 * ObservationStore or TemplatePreferenceStore, clicks views, and asserts visibility, text, toasts
 * and stored values. Small helpers walk the view tree to collect views by class, click a labelled
 * chip inside a row, and confirm that a click launched ProfileSetupActivity. The profile test
 * relies on the fragment picking up store changes after a pause and resume. The template test
 * relies on a hidden HandbookFragment refreshing its cards when it is shown again.
 */
package com.lornera.starcarehelper

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.ui.main.HandbookFragment
import com.lornera.starcarehelper.ui.main.RecordsFragment
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.util.ObservationStore
import com.lornera.starcarehelper.util.ProfileStore
import com.lornera.starcarehelper.util.TemplatePreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordsTest {

    /**
     * setup() drives the activity through resume, so fragments can be committed at once; JUnit
     * builds a new test instance per method, so each test gets its own activity.
     */
    private val controller: ActivityController<AppCompatActivity> =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    /**
     * A getter, so every use goes through the controller rather than a value cached at
     * construction.
     */
    private val a get() = controller.get()

    private fun host(f: Fragment) {
        // commitNow runs the transaction synchronously, so the fragment's views exist when the
        // very next line looks them up.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
    }

    /**
     * Depth-first and in child order; a view that matches is returned without searching its
     * children. EditText, Button and SwitchCompat are TextView subclasses, so they are collected
     * too.
     */
    private fun <T : View> find(v: View, cls: Class<T>): List<T> =
        if (cls.isInstance(v)) listOf(cls.cast(v)!!)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), cls) } else emptyList()

    private fun texts(v: View) = find(v, TextView::class.java).map { it.text.toString() }

    /**
     * first throws if no TextView in the row carries exactly this label, which makes a missing
     * chip fail the test at once.
     */
    private fun tap(rowId: Int, text: String) =
        find(a.findViewById(rowId), TextView::class.java).first { it.text == text }.performClick()

    private fun opensSetup(id: Int) {
        a.findViewById<View>(id).performClick()
        // nextStartedActivity takes the next intent off the shadow's queue, so each call checks
        // one launch.
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun profileCardEmptyThenFilledOnReturn() {
        host(RecordsFragment())
        // With an empty ProfileStore the empty-state container shows and the filled card stays
        // hidden.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.profile_empty_container).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.profile_object_card).visibility)
        opensSetup(R.id.profile_empty_cta)

        // Fields are written straight to the store, standing in for what the setup screen would
        // save.
        ProfileStore.setName("王秀兰"); ProfileStore.setAge("82"); ProfileStore.setGender("女")
        ProfileStore.setAllergies("青霉素"); ProfileStore.setContact1Name("王明"); ProfileStore.setContact1Phone("13800000000")
        ProfileStore.markProfileFilled()
        // Pausing and resuming mimics coming back from the setup screen; the fragment must then
        // rebuild from the store.
        controller.pause().resume()

        assertEquals(View.GONE, a.findViewById<View>(R.id.profile_empty_container).visibility)
        assertEquals("王秀兰", a.findViewById<TextView>(R.id.profile_section_header).text.toString())
        // Unset fields show the "未填写" placeholder, rows keep this fixed order, and the first
        // contact joins name and phone with a space.
        assertEquals(
            listOf("年龄：82", "性别：女", "血型：未填写", "过敏史：青霉素", "既往病史：未填写", "常去医院：未填写",
                "第一联系人：王明 13800000000"),
            texts(a.findViewById(R.id.profile_timeline_container)),
        )
        // Once filled, the full-profile entry also leads to the setup screen.
        opensSetup(R.id.profile_full_entry)
    }

    @Test
    fun observationSavedAndShownWithMoodLabelLegacyWordFolded() {
        // One day back keeps this entry out of "today", so the today line still shows the
        // no-record text.
        val yesterday = System.currentTimeMillis() - 86_400_000L
        ObservationStore.add(ObservationStore.Observation(mood = "安稳", appetite = "食欲差", activity = "", createdAt = yesterday))
        host(RecordsFragment())
        val today = a.findViewById<TextView>(R.id.obs_today)
        assertEquals("今天还没有记录观察", today.text.toString())
        // The stored mood "安稳" shows as "安稳平静", parts are joined with " · ", and the empty
        // activity adds no part.
        assertEquals("安稳平静 · 食欲差", a.findViewById<TextView>(R.id.tv_obs_tags).text.toString())

        a.findViewById<View>(R.id.btn_save_note).performClick()
        // Saving with no mood chosen is refused with a toast, and the count stays at the one
        // seeded entry.
        assertEquals("请先选择情绪", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ObservationStore.getCount())

        tap(R.id.obs_mood_row, "舒心愉快"); tap(R.id.obs_appetite_row, "食欲好"); tap(R.id.obs_activity_row, "活动少")
        a.findViewById<EditText>(R.id.et_note).setText("下午散步")
        a.findViewById<View>(R.id.btn_save_note).performClick()

        // The new entry comes first in getAll.
        val o = ObservationStore.getAll().first()
        // The chip labelled "舒心愉快" is stored as the shorter "愉快"; the today line at the next check
        // shows the full label again.
        assertEquals(listOf("愉快", "食欲好", "活动少", "下午散步"), listOf(o.mood, o.appetite, o.activity, o.note))
        assertEquals("今日观察已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("今日：舒心愉快 · 食欲好 · 活动少", today.text.toString())
        // Two observations are stored, yet obs_list holds a single row.
        assertEquals(1, a.findViewById<LinearLayout>(R.id.obs_list).childCount)
        // After a save no mood chip stays selected.
        assertFalse(find(a.findViewById(R.id.obs_mood_row), TextView::class.java).any { it.isSelected })
    }

    @Test
    fun deleteRemovesEarlierObservation() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Two and one day back, so neither counts as today and both appear as rows.
        ObservationStore.add(ObservationStore.Observation(mood = "疲累", appetite = "", activity = "", createdAt = now - 2 * day))
        ObservationStore.add(ObservationStore.Observation(mood = "焦虑", appetite = "", activity = "", createdAt = now - day))
        host(RecordsFragment())
        val list = a.findViewById<LinearLayout>(R.id.obs_list)
        assertEquals(2, list.childCount)
        // Row 0 is the newer entry, so deleting it leaves the older one in both the store and the
        // list.
        list.getChildAt(0).findViewById<View>(R.id.item_delete).performClick()
        assertEquals(listOf("疲累"), ObservationStore.getAll().map { it.mood })
        // With empty appetite and activity, the tags line is just the mood word.
        assertEquals(listOf("疲累"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_obs_tags).text.toString()
        })
    }

    @Test
    fun templateSwitchedOffLeavesHandbook() {
        val handbook = HandbookFragment()
        host(handbook)
        // A lambda, so each call reads the template row again instead of reusing an old list.
        val cards = { texts(a.findViewById(R.id.hb_template_row)) }
        assertTrue(cards().contains("每日照护记录单"))
        // Hiding keeps the handbook added, so showing it later exercises its refresh rather than a
        // fresh creation.
        a.supportFragmentManager.beginTransaction().hide(handbook).commitNow()
        host(RecordsFragment())

        val sw = find(a.findViewById(R.id.records_template_list), SwitchCompat::class.java)
        assertEquals(3, sw.size)
        // With nothing stored every template switch starts checked.
        assertTrue(sw.all { it.isChecked })
        // Clicking a SwitchCompat toggles it, here turning this template off.
        sw.first { it.text == "每日照护记录单" }.performClick()
        // enabledIds drops the switched-off id and keeps the input order.
        assertEquals(listOf("fall_incident", "skin_check"),
            TemplatePreferenceStore.enabledIds(listOf("daily_care", "fall_incident", "skin_check")))

        a.supportFragmentManager.beginTransaction().show(handbook).commitNow()
        assertFalse(cards().contains("每日照护记录单"))
        // The catch-all card stays while the other two templates remain listed.
        assertTrue(cards().containsAll(listOf("跌倒事件记录单", "皮肤压力检查单", "全部模板")))
    }
}
