/*
 * These Robolectric tests drive the record screens straight, without MainActivity: vitals, sleep,
 * diet, care flow and abnormal events. Each one types into fields, clicks save and then checks the
 * toast text, the stored records and the list on the screen. Failed saves are checked to leave the
 * store empty, so a refused input must stop before anything is written. The small Activity
 * extensions keep every click followed by a looper idle, so posted list refreshes are done before
 * the reads.
 */
package com.lornera.starcarehelper

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starcarehelper.ui.main.home.AbnormalEventActivity
import com.lornera.starcarehelper.ui.main.home.CareFlowActivity
import com.lornera.starcarehelper.ui.main.home.DietWellnessActivity
import com.lornera.starcarehelper.ui.main.home.SleepRecordActivity
import com.lornera.starcarehelper.ui.main.home.VitalsRecordActivity
import com.lornera.starcarehelper.util.AbnormalEventStore
import com.lornera.starcarehelper.util.CareFlowStore
import com.lornera.starcarehelper.util.DietStore
import com.lornera.starcarehelper.util.VitalsStore
import com.lornera.starcarehelper.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordScreensTest {

    /**
     * Expected toasts and texts are resolved from resources here, so the assertions follow any
     * change to the strings.
     */
    private val app = RuntimeEnvironment.getApplication()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * setText on the EditText, with no focus or key events.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    /**
     * Clicks and idles the looper, so list refreshes and dialogs posted by the click have run.
     */
    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun vitalsSavesBpAndGlucoseAndRefusesImpossibleNumbers() {
        val a = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup().get()
        // 300 is outside what the screen accepts for systolic pressure. The invalid toast shows
        // and no vital is stored.
        a.type(R.id.et_systolic, "300")
        a.type(R.id.et_diastolic, "80")
        a.click(R.id.btn_save_bp)
        assertEquals(str(R.string.vitals_input_invalid), toast())
        assertTrue(VitalsStore.getAllVitals().isEmpty())

        // Only systolic is retyped. Diastolic still holds 80 from before, so the single saved
        // reading is 135 over 80.
        a.type(R.id.et_systolic, "135")
        a.click(R.id.btn_save_bp)
        assertEquals(str(R.string.vitals_save_success), toast())
        val bp = VitalsStore.getAllVitals().single()
        assertEquals(listOf<Any?>("bp", 135, 80), listOf(bp.type, bp.systolic, bp.diastolic))
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_empty).visibility)

        a.click(R.id.tab_glucose)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.input_glucose).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.input_bp).visibility)
        // Saving with an empty glucose field is refused with the same invalid-input toast.
        a.click(R.id.btn_save_glucose)
        assertEquals(str(R.string.vitals_input_invalid), toast())
        a.type(R.id.et_glucose, "6.2")
        a.type(R.id.et_note_glucose, "饭后")
        a.click(R.id.btn_save_glucose)
        val g = VitalsStore.getHistoryByType("glucose").single()
        assertEquals(6.2, g.glucose!!, 0.001)
        assertEquals("饭后", g.note)
    }

    @Test
    fun vitalsDeleteFromHistoryRemovesRecord() {
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 120, diastolic = 80))
        val a = Robolectric.buildActivity(VitalsRecordActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_history)
        // The RecyclerView only creates row views once it has been measured and laid out, so this
        // manual layout lets getChildAt(0) return the single row.
        rv.measure(0, 0); rv.layout(0, 0, 800, 1000)
        val row = rv.getChildAt(0)
        assertEquals("120 / 80 mmHg", row.findViewById<TextView>(R.id.item_value).text.toString())
        row.findViewById<View>(R.id.item_delete).performClick()
        // Delete asks for confirmation first. The record is removed only after the positive button
        // is clicked and the looper has run.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(VitalsStore.getAllVitals().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun sleepSavesChosenNightAndRefusesImpossibleDuration() {
        val a = Robolectric.buildActivity(SleepRecordActivity::class.java).setup().get()
        // 25 hours is more than a day, so the save is refused and the screen stays open.
        a.type(R.id.et_sleep_hours, "25")
        a.click(R.id.btn_save_sleep)
        assertEquals(str(R.string.sleep_invalid_duration), toast())
        assertTrue(DietStore.getAllSleepRecords().isEmpty())
        assertFalse(a.isFinishing)

        // Quick chip 4 fills the hours field with 7.5.
        a.click(R.id.sleep_quick_4)
        assertEquals("7.5", a.text(R.id.et_sleep_hours))
        a.click(R.id.sleep_quality_poor)
        val chips = a.findViewById<ViewGroup>(R.id.sleep_date_chips)
        assertEquals(7, chips.childCount)
        // There are 7 date chips. Index 1 is the night before today, which the saved record's
        // recordDate must match.
        chips.getChildAt(1).performClick()
        a.click(R.id.btn_save_sleep)

        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }.time
        val r = DietStore.getAllSleepRecords().single()
        assertEquals(str(R.string.diet_sleep_quality_poor), r.quality)
        assertEquals(7.5f, r.hours)
        // The date is compared in yyyy-MM-dd form in the default locale, the format the record is
        // expected to store.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterday), r.recordDate)
        assertEquals(str(R.string.sleep_saved), toast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun dietSavesMealAndWaterAndRefusesEmptyOrBadWater() {
        val a = Robolectric.buildActivity(DietWellnessActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_recent_empty).visibility)
        a.click(R.id.btn_save_diet)
        assertEquals(str(R.string.diet_name_empty), toast())
        a.type(R.id.et_diet_content, "小米粥一碗")
        // With content filled, 5000 ml is still refused, so nothing is saved until the water value
        // is valid.
        a.type(R.id.et_diet_water, "5000")
        a.click(R.id.btn_save_diet)
        assertEquals(str(R.string.diet_water_invalid), toast())
        assertTrue(DietStore.getAllDietRecords().isEmpty())

        // Picking the lunch chip sets the meal field to "午餐".
        a.click(R.id.chip_meal_lunch)
        a.type(R.id.et_diet_water, "200")
        a.click(R.id.btn_save_diet)
        assertEquals(str(R.string.diet_save_success), toast())
        val r = DietStore.getAllDietRecords().single()
        assertEquals(listOf<Any>("午餐", "小米粥一碗", 200), listOf(r.meal, r.content, r.waterMl))
        // Saving the meal with 200 ml also adds 200 to today's water total in WaterIntakeStore.
        assertEquals(200, WaterIntakeStore.getTodayWaterMl())
        val rows = a.findViewById<ViewGroup>(R.id.ll_recent_container)
        assertEquals(1, rows.childCount)
        assertEquals("午餐", rows.getChildAt(0).findViewById<TextView>(R.id.tv_recent_title).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.tv_recent_empty).visibility)
    }

    @Test
    fun careFlowCheckAndNotePersistAndHeroMoves() {
        val a = Robolectric.buildActivity(CareFlowActivity::class.java).setup().get()
        assertEquals("0%", a.text(R.id.tv_hero_percent))
        val card = a.findViewById<View>(R.id.flow_morning)
        card.findViewById<View>(R.id.ll_header).performClick()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.ll_body).visibility)
        // The header click expands the card. Child 0 of its checklist is item 0, which ends up as
        // the only checked index in today's morning state.
        card.findViewById<ViewGroup>(R.id.ll_checklist_container).getChildAt(0).performClick()
        assertEquals(setOf(0), CareFlowStore.getTodayState("morning").checkedIndices)
        // 1 checked item out of 21 across all flows is 4.76%, shown as 4%, so the percent is cut
        // down rather than rounded.
        assertEquals("4%", a.text(R.id.tv_hero_percent))
        assertEquals("已完成 1 / 21 项", a.text(R.id.tv_hero_count))
        assertEquals("1/6", card.findViewById<TextView>(R.id.tv_progress).text.toString())
        // The spaces around the note are trimmed on save, as the reload below shows.
        card.findViewById<EditText>(R.id.et_note).setText(" 血压偏高 ")
        card.findViewById<View>(R.id.btn_save_note).performClick()
        assertEquals(str(R.string.care_flow_note_saved), toast())

        // A fresh activity instance reads the same store, so both the check and the note persist
        // beyond the first screen.
        val again = Robolectric.buildActivity(CareFlowActivity::class.java).setup().get()
        val card2 = again.findViewById<View>(R.id.flow_morning)
        assertEquals("4%", again.text(R.id.tv_hero_percent))
        assertEquals("血压偏高", card2.findViewById<EditText>(R.id.et_note).text.toString())
    }

    @Test
    fun abnormalEventSavesAndCountReachesCareFlowButton() {
        val flow = Robolectric.buildActivity(CareFlowActivity::class.java).setup()
        assertEquals("记录异常事件", flow.get().text(R.id.btn_care_flow_abnormal))
        flow.get().click(R.id.btn_care_flow_abnormal)
        assertEquals(AbnormalEventActivity::class.java.name,
            shadowOf(flow.get()).nextStartedActivity.component!!.className)

        val a = Robolectric.buildActivity(AbnormalEventActivity::class.java).setup().get()
        // A description of only spaces is treated as missing, and the count stays at 0.
        a.type(R.id.et_desc, "  ")
        a.click(R.id.btn_save)
        assertEquals(str(R.string.abnormal_toast_desc_required), toast())
        assertEquals(0, AbnormalEventStore.getCount())
        a.click(R.id.abnormal_chip_fall)
        a.click(R.id.abnormal_status_done)
        a.type(R.id.et_desc, "卫生间滑倒，无外伤")
        a.type(R.id.et_followup, "已通知家属")
        a.click(R.id.btn_save)
        assertEquals(str(R.string.abnormal_toast_saved), toast())
        val e = AbnormalEventStore.getAllRecords().single()
        // The fall chip and the done status are saved as their texts, "跌倒" and "已处理".
        assertEquals(listOf("跌倒", "已处理", "卫生间滑倒，无外伤", "已通知家属"), listOf(e.type, e.status, e.desc, e.followup))
        assertEquals(str(R.string.abnormal_stats, 1), a.text(R.id.tv_stats))
        assertEquals(1, a.findViewById<ViewGroup>(R.id.ll_recent_container).childCount)

        // The care-flow screen still open from the start of the test only shows the new count
        // after a pause and resume, so the button label is refreshed on resume.
        flow.pause().resume()
        assertEquals("记录异常事件（已记 1 条）", flow.get().text(R.id.btn_care_flow_abnormal))
    }
}
