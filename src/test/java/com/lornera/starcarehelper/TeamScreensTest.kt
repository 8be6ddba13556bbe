/*
 * Robolectric tests launch the schedule, handover, appointment, care plan and emergency contact
 * activities, type into their EditTexts, click their buttons, and check both the latest toast and
 * what reached the matching store. Each form must refuse a save with a specific toast while a
 * required input is missing, leave its store untouched, and then save and rebuild its list of
 * cards once the input is complete. Extension helpers keep each UI step to one call, and
 * dayFromToday formats a day offset as yyyy-MM-dd, so expected dates follow the day the tests run.
 * The emergency contact test seeds ProfileStore and MedicineStore before launch and checks the
 * intents its rows start.
 */
package com.lornera.starcarehelper

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.ui.main.home.AppointmentActivity
import com.lornera.starcarehelper.ui.main.home.CarePlanActivity
import com.lornera.starcarehelper.ui.main.home.EmergencyContactActivity
import com.lornera.starcarehelper.ui.main.home.HandoverActivity
import com.lornera.starcarehelper.ui.main.schedule.ScheduleActivity
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.util.AppointmentStore
import com.lornera.starcarehelper.util.CarePlanStore
import com.lornera.starcarehelper.util.HandoverStore
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.ProfileStore
import com.lornera.starcarehelper.util.ScheduleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TeamScreensTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are ready when the
     * call returns.
     */
    private fun <T : AppCompatActivity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get()
    /**
     * Only the most recent toast is read, so each assertion must directly follow the click that
     * raised it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast().toString()
    private fun AppCompatActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun AppCompatActivity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Calendar.add on DAY_OF_YEAR rolls into the next month or year, so the offset stays right at
     * month ends.
     */
    private fun dayFromToday(n: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, n) }.time)

    @Test
    fun scheduleRefusesEachMissingItemThenSavesAndLists() {
        val a = start(ScheduleActivity::class.java)
        // The stats line reports today's schedule count followed by the total count.
        assertEquals("今日排班 0 条 · 共 0 条", a.text(R.id.schedule_stats))
        a.click(R.id.sched_btn_save)
        assertEquals(a.getString(R.string.schedule_toast_pick_date), toast())
        // Child 1 of the first chip row picks tomorrow, as the saved date checked below shows.
        a.findViewById<LinearLayout>(R.id.sched_date_chips_row1).getChildAt(1).performClick()
        a.click(R.id.sched_btn_save)
        assertEquals(a.getString(R.string.schedule_toast_pick_shift), toast())
        a.click(R.id.sched_shift_night)
        // A name of spaces only counts as missing.
        a.type(R.id.sched_input_name, "  ")
        a.click(R.id.sched_btn_save)
        assertEquals(a.getString(R.string.schedule_toast_input_name), toast())
        // None of the three refusals stored anything.
        assertTrue(ScheduleStore.getAllSchedules().isEmpty())

        a.type(R.id.sched_input_name, "王阿姨")
        a.click(R.id.sched_btn_save)
        val tomorrow = dayFromToday(1)
        assertEquals("已保存 $tomorrow 夜班 的排班", toast())
        val s = ScheduleStore.getAllSchedules().single()
        assertEquals(listOf(tomorrow, "夜班", "王阿姨"), listOf(s.date, s.shift, s.caregiverName))
        val days = a.findViewById<LinearLayout>(R.id.sched_days_recycler)
        // Eight day cards; card 0 is today and still unscheduled, card 1 is tomorrow and shows
        // shift and name.
        assertEquals(8, days.childCount)
        assertEquals("未排班", days.getChildAt(0).findViewById<TextView>(R.id.day_card_status).text.toString())
        assertEquals("夜班 王阿姨", days.getChildAt(1).findViewById<TextView>(R.id.day_card_status).text.toString())
        // Today's count stays 0 because the new entry is for tomorrow.
        assertEquals("今日排班 0 条 · 共 1 条", a.text(R.id.schedule_stats))
        // The name field is cleared after a successful save.
        assertEquals("", a.text(R.id.sched_input_name))
    }

    @Test
    fun handoverRefusesWithoutKeyPointsSavesAndDeletes() {
        val a = start(HandoverActivity::class.java)
        val empty = a.findViewById<View>(R.id.ll_handover_empty)
        val list = a.findViewById<LinearLayout>(R.id.ll_handover_container)
        a.type(R.id.et_caregiver_name, "李护工")
        // A caregiver name alone is refused, since key points are required.
        a.click(R.id.btn_save_handover)
        assertEquals("请填写交接要点", toast())
        assertEquals(0, HandoverStore.getCount())

        a.type(R.id.et_key_points, "午饭吃得少")
        a.type(R.id.et_followup, "晚上量血压")
        a.click(R.id.btn_save_handover)
        assertEquals("交接记录已保存", toast())
        val r = HandoverStore.getAllRecords().single()
        assertEquals(listOf("李护工", "午饭吃得少", "晚上量血压"), listOf(r.caregiverName, r.keyPoints, r.followup))
        assertEquals(View.GONE, empty.visibility)
        val card = list.getChildAt(0) as LinearLayout
        // In a card, child 1 holds the key points and the last child is the delete control.
        assertEquals("午饭吃得少", (card.getChildAt(1) as TextView).text.toString())

        card.getChildAt(card.childCount - 1).performClick()
        assertEquals(0, HandoverStore.getCount())
        assertEquals(0, list.childCount)
        // Deleting the only card empties the store and brings back the empty view.
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun appointmentDateRulesAndPendingVersusPast() {
        val a = start(AppointmentActivity::class.java)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_appointment_empty).visibility)
        a.type(R.id.et_hospital, "市一院")
        a.click(R.id.btn_save_appointment)
        // A hospital with no date gets the date-required toast.
        assertEquals(a.getString(R.string.appointment_toast_date_required), toast())
        // The inputs use the wrong separator, lack zero padding, or name a day the month does not
        // have; each must get the format toast.
        for (bad in listOf("2025/03/08", "2025-2-8", "2025-02-30")) {
            a.type(R.id.et_date, bad)
            a.click(R.id.btn_save_appointment)
            // The bad input is the failure message, so a failing case names the date it was
            // testing.
            assertEquals(bad, a.getString(R.string.appointment_toast_date_format), toast())
        }
        assertTrue(AppointmentStore.getAllAppointments().isEmpty())

        a.type(R.id.et_hospital, "市一院")
        a.type(R.id.et_department, "心内科")
        // Today's date is accepted.
        a.type(R.id.et_date, dayFromToday(0))
        a.click(R.id.btn_save_appointment)
        assertEquals("预约已保存", toast())
        // Only the date changes, to a past day, for the second save.
        a.type(R.id.et_date, "2020-01-06")
        a.click(R.id.btn_save_appointment)

        // The store is ordered by date ascending, so the past appointment comes first although it
        // was saved second.
        assertEquals(listOf("2020-01-06", dayFromToday(0)), AppointmentStore.getAllAppointments().map { it.date })
        val pending = a.findViewById<LinearLayout>(R.id.ll_pending_container)
        val past = a.findViewById<LinearLayout>(R.id.ll_past_container)
        // Today's appointment counts as pending and the past one goes to the past list.
        assertEquals(1, pending.childCount)
        // The card title joins hospital and department with " · ".
        assertEquals("市一院 · 心内科", pending.getChildAt(0).findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(1, past.childCount)
        assertEquals("2020-01-06", past.getChildAt(0).findViewById<TextView>(R.id.tv_date).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_appointment_empty).visibility)
    }

    @Test
    fun carePlanRefusesEmptyNameAddsWithPeriodAndDeletes() {
        val a = start(CarePlanActivity::class.java)
        // An empty name is refused and nothing is stored.
        a.click(R.id.btn_add_care)
        assertEquals("请输入事项名称", toast())
        assertTrue(CarePlanStore.getAllItems().isEmpty())

        // Child 2 of the period row selects the period stored as "night", which the card shows as
        // "入睡照护".
        a.findViewById<LinearLayout>(R.id.care_plan_period_row).getChildAt(2).performClick()
        a.type(R.id.et_care_name, "检查床栏")
        a.click(R.id.btn_add_care)
        assertEquals("已添加到护理计划", toast())
        val item = CarePlanStore.getAllItems().single()
        assertEquals("检查床栏" to "night", item.name to item.period)
        val row = a.findViewById<LinearLayout>(R.id.ll_care_container).getChildAt(0)
        assertEquals("入睡照护", row.findViewById<TextView>(R.id.tv_care_period).text.toString())

        // Deleting the only item empties the store and shows the empty view again.
        row.findViewById<View>(R.id.tv_care_delete).performClick()
        assertTrue(CarePlanStore.getAllItems().isEmpty())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_care_empty).visibility)
    }

    @Test
    fun emergencyContactShowsProfileAndDialsNumber() {
        // Profile and medicine data are written before launch so the screen finds them when it
        // first builds.
        ProfileStore.setName("张奶奶")
        ProfileStore.setBloodType("A")
        ProfileStore.setContact1Name("张伟")
        ProfileStore.setContact1Relation("儿子")
        ProfileStore.setContact1Phone("13800001111")
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "氨氯地平", periodMorning = true))
        val a = start(EmergencyContactActivity::class.java)
        assertEquals("张奶奶", a.text(R.id.tv_name))
        // An unset allergies field shows the "未填写" placeholder.
        assertEquals("未填写", a.text(R.id.tv_allergies))
        // The drugs line gives the medicine count, then the names.
        assertEquals("1 种：氨氯地平", a.text(R.id.tv_drugs))
        assertEquals("联系人一：张伟 儿子 · 13800001111", a.text(R.id.tv_c1))
        // The second contact was never set, so name and phone both show the placeholder, and the
        // empty relation leaves a double space.
        assertEquals("联系人二：未填写  · 未填写", a.text(R.id.tv_c2))

        a.click(R.id.tv_c1)
        // Clicking the first contact starts ACTION_DIAL with a tel: URI built from that contact's
        // phone.
        val dial = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:13800001111"), dial.data)
        // The second contact has no phone; because the next queued intent checked below is the
        // setup screen, this click started nothing.
        a.click(R.id.tv_c2)
        a.click(R.id.tv_edit)
        // The edit control opens ProfileSetupActivity.
        assertEquals(ProfileSetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
