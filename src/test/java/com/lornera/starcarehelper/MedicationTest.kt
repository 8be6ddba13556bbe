/*
 * Robolectric tests for the medication screen: adding, taking, refusing and deleting medicines,
 * the adherence rings, and interaction reminders. Each test hosts a MedicationFragment in a plain
 * activity, clicks views by id or by their visible text, and checks both the stores and what the
 * fragment shows afterwards.
 */
package com.lornera.starcarehelper

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.ui.main.MedRefusalReasonSheet
import com.lornera.starcarehelper.ui.main.MedicationFragment
import com.lornera.starcarehelper.ui.widget.RingProgressView
import com.lornera.starcarehelper.util.MedDoseStateStore
import com.lornera.starcarehelper.util.MedInteractionStore
import com.lornera.starcarehelper.util.MedRefusalStore
import com.lornera.starcarehelper.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MedicationTest {

    /**
     * Day key in the yyyy-MM-dd form used for the dated check-in and dose-state lookups.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun start(): Pair<AppCompatActivity, View> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = MedicationFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment.requireView()
    }

    /**
     * Buttons and EditTexts are TextView subclasses, so they are collected too, in depth-first
     * order.
     */
    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shown(root: View) = texts(root).map { it.text.toString() }

    private fun click(root: View, text: String) {
        // Clicks the first match in that order, so with several medicines the earlier row is the
        // one acted on.
        texts(root).first { it.text.toString() == text }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * A medicine taken only in the morning, one dose per day; it is returned so tests can look up
     * state by its id.
     */
    private fun addAspirin() = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true)
        .also { MedicineStore.addMedicine(it) }

    @Test
    fun addRefusesEmptyNameAndNoPeriodThenSaves() {
        val (_, root) = start()
        // With both name and period missing, the name check is reported first.
        root.findViewById<View>(R.id.med_add_save).performClick()
        assertEquals("请填写药品名称", ShadowToast.getTextOfLatestToast())
        root.findViewById<EditText>(R.id.med_add_et_name).setText("降压片")
        root.findViewById<View>(R.id.med_add_save).performClick()
        assertEquals("请至少选择一个服药时段", ShadowToast.getTextOfLatestToast())
        // Neither failed attempt stored anything.
        assertTrue(MedicineStore.getMedicineList().isEmpty())

        root.findViewById<EditText>(R.id.med_add_et_dosage).setText("1 片")
        root.findViewById<View>(R.id.med_add_chip_morning).performClick()
        // Two chips give the periods in fixed order, with one plan section per period.
        root.findViewById<View>(R.id.med_add_chip_night).performClick()
        root.findViewById<View>(R.id.med_add_save).performClick()
        assertEquals("药品已保存", ShadowToast.getTextOfLatestToast())
        val m = MedicineStore.getMedicineList().single()
        assertEquals(listOf("早晨", "睡前"), m.periods())
        assertEquals("1 片", m.dosage)
        val sections = root.findViewById<LinearLayout>(R.id.med_period_sections)
        assertEquals(listOf("早晨", "睡前"), (0 until sections.childCount).map {
            sections.getChildAt(it).findViewById<TextView>(R.id.med_ps_title).text.toString()
        })
        // The row text is name and dosage joined by two spaces; the counter reads doses taken out
        // of doses due.
        assertTrue(shown(sections).containsAll(listOf("降压片  1 片", "待服", "已服 0/1")))
    }

    @Test
    fun takeRecordsBothCheckinsAndTakenState() {
        val m = addAspirin()
        val (_, root) = start()
        click(root, "服用")
        // Taking marks the period for today in both check-in records and sets the dose state to
        // taken.
        assertTrue(MedicineStore.isPeriodChecked(m.id, "早晨"))
        assertTrue(MedicineStore.isDatePeriodChecked(m.id, today, "早晨"))
        assertEquals("taken", MedDoseStateStore.getState(m.id, today, "早晨"))
        val plan = shown(root.findViewById(R.id.med_period_sections))
        assertTrue(plan.containsAll(listOf("已服", "已服 1/1")))
        // The take button is gone once the dose is taken.
        assertFalse(plan.contains("服用"))
    }

    @Test
    fun refuseWithReasonRecordsRefusedAndShowsReason() {
        val m = addAspirin()
        val (activity, root) = start()
        // With no refusals yet, the summary shows its empty message.
        assertTrue(shown(root).contains("近 4 周没有拒服记录"))
        click(root, "拒服")
        // Tapping refuse opens the reason sheet; choosing a reason records the refusal.
        val sheet = activity.supportFragmentManager.findFragmentByTag("med_refusal") as MedRefusalReasonSheet
        click(sheet.requireView(), "吞咽困难")
        assertEquals("refused", MedDoseStateStore.getState(m.id, today, "早晨"))
        assertEquals("吞咽困难", MedRefusalStore.getAll().single().reason)
        // A refusal sets only the dose state; the dose is not counted as checked.
        assertFalse(MedicineStore.isPeriodChecked(m.id, "早晨"))
        assertTrue(shown(root.findViewById(R.id.med_period_sections)).contains("拒服"))
        // The bars list each reason followed by its count.
        assertEquals(listOf("吞咽困难", "1"), shown(root.findViewById(R.id.med_refusal_bars)))
    }

    @Test
    fun refusalSheetRecreatedBySystemStillRecordsAndRefreshes() {
        val m = addAspirin()
        val c = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        c.get().supportFragmentManager.beginTransaction().add(android.R.id.content, MedicationFragment(), "med").commitNow()
        click(c.get().supportFragmentManager.findFragmentByTag("med")!!.requireView(), "拒服")
        // Recreation rebuilds both fragments from saved state; the restored sheet must still know
        // which medicine and period it refers to, and must refresh the new fragment.
        c.recreate()
        ShadowLooper.idleMainLooper()
        val fm = c.get().supportFragmentManager
        click((fm.findFragmentByTag("med_refusal") as MedRefusalReasonSheet).requireView(), "吞咽困难")
        assertEquals("阿司匹林", MedRefusalStore.getAll().single().medName)
        assertEquals("refused", MedDoseStateStore.getState(m.id, today, "早晨"))
        assertEquals(listOf("吞咽困难", "1"), shown(fm.findFragmentByTag("med")!!.requireView().findViewById(R.id.med_refusal_bars)))
    }

    @Test
    fun deleteRemovesMedicine() {
        addAspirin()
        val (_, root) = start()
        click(root, "删除")
        assertTrue(MedicineStore.getMedicineList().isEmpty())
        assertEquals(listOf("还没有药品，先在下方添加"), shown(root.findViewById(R.id.med_period_sections)))
    }

    @Test
    fun deletedMedicinesCheckinsNoLongerCount() {
        addAspirin()
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "降压片", periodMorning = true))
        val (_, root) = start()
        // Aspirin's row comes first: its dose is taken, then the medicine is deleted.
        click(root, "服用")
        click(root, "删除")
        assertEquals("降压片", MedicineStore.getMedicineList().single().name)
        assertFalse(MedicineStore.isTodayAllChecked())
        // The remaining medicine was never taken, so today's count and the 7-day rate drop to 0
        // once aspirin's check-in stops counting.
        assertEquals(0, MedicineStore.getTodayCheckedCount())
        assertEquals("近 7 天依从率 0%", root.findViewById<TextView>(R.id.med_ring_week_label).text.toString())
    }

    @Test
    fun adherenceRingsShowTakenDoses() {
        addAspirin()
        val (_, root) = start()
        click(root, "服用")
        // One dose a day: 1 of 7 -> 14 %, 1 of 30 -> 3 %.
        assertEquals(14f, root.findViewById<RingProgressView>(R.id.med_ring_week).progress)
        assertEquals(3f, root.findViewById<RingProgressView>(R.id.med_ring_month).progress)
        assertEquals("近 7 天依从率 14%", root.findViewById<TextView>(R.id.med_ring_week_label).text.toString())
        assertEquals("近 30 天依从率 3%", root.findViewById<TextView>(R.id.med_ring_month_label).text.toString())
    }

    @Test
    fun interactionConfirmIsKept() {
        val (_, root) = start()
        // The first confirm button belongs to the aspirin-warfarin reminder, which shows here with
        // no medicines added.
        click(root, "我已知晓")
        assertTrue(MedInteractionStore.isConfirmed("阿司匹林+华法林"))
        // A fresh screen reads the confirmation back; the second reminder is still open.
        val list = shown(start().second.findViewById(R.id.med_interaction_list))
        // Only the status and confirm texts are kept, in display order, so the first reminder
        // shows as confirmed and the next still offers the button.
        assertEquals(listOf("已确认", "我已知晓"), list.filter { it == "已确认" || it == "我已知晓" })
    }
}
