/*
 * Robolectric tests for the fall and cognitive assessment screens, the Tools risk cards that read
 * their saved results, and the weekly report and medical summary screens with their copy buttons.
 * Each assessment test answers by clicking question rows and submitting, then checks the store,
 * the toast, the result card and a freshly built Tools fragment.
 */
package com.lornera.starcarehelper

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.ui.main.ToolsFragment
import com.lornera.starcarehelper.ui.main.home.CognitiveAssessmentActivity
import com.lornera.starcarehelper.ui.main.home.FallAssessmentActivity
import com.lornera.starcarehelper.ui.main.home.MedicalSummaryActivity
import com.lornera.starcarehelper.ui.main.home.WeeklyReportActivity
import com.lornera.starcarehelper.util.AbnormalEventStore
import com.lornera.starcarehelper.util.CognitiveAssessmentStore
import com.lornera.starcarehelper.util.FallAssessmentStore
import com.lornera.starcarehelper.util.HandoverStore
import com.lornera.starcarehelper.util.MedicineStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AssessmentTest {

    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Checks the first [n] question rows and submits. */
    private fun answer(a: Activity, n: Int) {
        // Clicking a row toggles it, so calling this again on the same screen unchecks rows
        // already checked.
        val rows = a.findViewById<LinearLayout>(R.id.ll_questions_container)
        for (i in 0 until n) rows.getChildAt(i).performClick()
        a.findViewById<View>(R.id.btn_submit).performClick()
    }

    /** The Tools risk cards as (fall score, fall pill, cognitive score, cognitive pill). */
    private fun toolsRisk(): List<String> {
        // A new host and fragment on each call, so the cards show what the stores hold at that
        // moment instead of a stale view.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val f = ToolsFragment()
        // commitNow attaches the fragment synchronously, and the looper idle runs posted work
        // before the view is read.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        ShadowLooper.idleMainLooper()
        val v = f.requireView()
        return listOf(R.id.tools_risk_fall_score, R.id.tools_risk_fall_pill, R.id.tools_risk_cog_score, R.id.tools_risk_cog_pill)
            .map { v.findViewById<TextView>(it).text.toString() }
    }

    /**
     * Throws a null-pointer exception if nothing has been copied yet.
     */
    private fun clipText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun fallAssessmentSavedShownAndOnToolsCard() {
        // Before any assessment is saved, the fall card shows the placeholder score and the
        // not-assessed pill.
        assertEquals(listOf("--", "未评估"), toolsRisk().take(2))
        val a = Robolectric.buildActivity(FallAssessmentActivity::class.java).setup().get()
        assertEquals(10, a.findViewById<LinearLayout>(R.id.ll_questions_container).childCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.card_saved_result).visibility)
        answer(a, 4)

        val saved = FallAssessmentStore.getLatestAssessment()!!
        assertEquals(4, saved.totalScore)
        // Four checked items give score 4 and the store's mid level; the Tools pill names the same
        // level in its own words.
        assertEquals("中危", saved.riskLevel)
        assertEquals(setOf(1, 2, 3, 4), saved.checkedIds)
        assertEquals(app.getString(R.string.fall_toast_submitted), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.fall_suggestion_mid), a.text(R.id.tv_saved_suggestion))
        assertEquals(listOf("4/10", "中风险"), toolsRisk().take(2))

        // Reopening shows the latest saved result.
        val again = Robolectric.buildActivity(FallAssessmentActivity::class.java).setup().get()
        // A new instance reads back the latest stored assessment, so the result card starts
        // visible.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.card_saved_result).visibility)
        assertEquals(app.getString(R.string.fall_saved_card_score, 4), again.text(R.id.tv_saved_score))
    }

    @Test
    fun cognitiveLevelsFollowToolsThresholds() {
        val a = Robolectric.buildActivity(CognitiveAssessmentActivity::class.java).setup().get()
        assertEquals(8, a.findViewById<LinearLayout>(R.id.ll_questions_container).childCount)
        answer(a, 6)
        assertEquals(6, CognitiveAssessmentStore.getLatestAssessment()!!.totalScore)
        assertEquals(app.getString(R.string.cognitive_toast_submitted), ShadowToast.getTextOfLatestToast())
        // Six of eight checked falls in the marked-change band, on the screen and on the Tools
        // card alike.
        assertEquals(app.getString(R.string.cognitive_saved_level_label, "明显变化"), a.text(R.id.tv_saved_level))
        assertEquals(listOf("6/8", "明显变化"), toolsRisk().drop(2))

        // Unchecking four leaves 2: the good level on both screens.
        answer(a, 4)
        // The suggestion on the result card is rewritten for the new level without reopening the
        // screen.
        assertEquals(app.getString(R.string.cognitive_suggestion_good), a.text(R.id.tv_saved_suggestion))
        assertEquals(listOf("2/8", "良好"), toolsRisk().drop(2))
    }

    @Test
    fun weeklyReportHasRecordsAndCopies() {
        HandoverStore.addRecord(HandoverStore.HandoverRecord(caregiverName = "王阿姨", keyPoints = "午饭吃得少"))
        AbnormalEventStore.add(AbnormalEventStore.AbnormalEvent(type = "跌倒", status = "已处理", desc = "卫生间滑倒"))
        val a = Robolectric.buildActivity(WeeklyReportActivity::class.java).setup().get()
        val report = a.text(R.id.tv_report_content)
        // The two lines follow WeeklyReportBuilder's formats: caregiver name plus a full-width
        // colon before the key points, and type/status in brackets before the description.
        assertTrue(report.contains("王阿姨：午饭吃得少"))
        assertTrue(report.contains("[跌倒/已处理] 卫生间滑倒"))

        a.findViewById<View>(R.id.btn_copy_report).performClick()
        // The clipboard must hold exactly the displayed report text.
        assertEquals(report, clipText())
        assertEquals(app.getString(R.string.weekly_report_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun medicalSummaryHasRecordsAndCopies() {
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "氨氯地平", dosage = "5mg", periodMorning = true))
        // Six checked items are saved directly, so the summary reads its level and item count from
        // the store.
        FallAssessmentStore.saveAssessment(FallAssessmentStore.FallAssessment(checkedIds = setOf(1, 2, 3, 4, 5, 6), totalScore = 6, riskLevel = "高危"))
        val c = Robolectric.buildActivity(MedicalSummaryActivity::class.java).setup()
        val summary = c.get().text(R.id.tv_summary_content)
        assertTrue(summary.contains("- 氨氯地平 5mg · 早晨"))
        assertTrue(summary.contains("跌倒风险：高危（6 项）"))

        c.get().findViewById<View>(R.id.btn_copy_summary).performClick()
        assertEquals(summary, clipText())
        assertEquals(app.getString(R.string.medical_summary_copied), ShadowToast.getTextOfLatestToast())
        // The back icon finishes the activity.
        c.get().findViewById<View>(R.id.iv_back).performClick()
        assertTrue(c.get().isFinishing)
    }
}
