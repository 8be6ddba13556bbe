/*
 * Robolectric tests for the nursing form wizard, the Handbook fragment's filter and record list,
 * and the export screen. Wizard tests fill the EditTexts of the page the ViewPager2 currently
 * shows, move with the next, previous and draft buttons, then read the single record back from
 * NursingFormRecordStore. Main-looper idling after each click lets posted UI work and page changes
 * run before the next check.
 */
package com.lornera.starcarehelper

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.starcarehelper.ui.main.HandbookFragment
import com.lornera.starcarehelper.ui.main.form.FormTemplatePickerActivity
import com.lornera.starcarehelper.ui.main.form.FormWizardActivity
import com.lornera.starcarehelper.ui.main.form.NursingFormExportActivity
import com.lornera.starcarehelper.ui.widget.SegmentedControl
import com.lornera.starcarehelper.ui.widget.SignaturePad
import com.lornera.starcarehelper.util.NursingFormRecord
import com.lornera.starcarehelper.util.NursingFormRecordStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HandbookTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper clock two seconds so that posted and delayed tasks due within that
     * time run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * Snackbars queue in Material's static SnackbarManager, which outlives the test. One still
     * showing when a test ends would hold back the next test's snackbar, so each test lets its
     * snackbar run out.
     */
    @After
    fun letSnackbarsRunOut() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

    private fun wizard(templateId: String): Activity {
        val intent = Intent(app, FormWizardActivity::class.java).putExtra(FormWizardActivity.EXTRA_TEMPLATE, templateId)
        // visible() attaches and shows the window, which layout-dependent views like the pager
        // need before inputs can find a bound page.
        return Robolectric.buildActivity(FormWizardActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    /**
     * Depth-first, root included, in child order; subclasses match too, so a search for TextView
     * also returns EditTexts and buttons.
     */
    private fun <T : View> find(v: View, cls: Class<T>): List<T> =
        if (cls.isInstance(v)) listOf(cls.cast(v)!!)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), cls) } else emptyList()

    /** EditTexts of the page the pager shows. */
    private fun inputs(a: Activity): List<EditText> {
        val pager = a.findViewById<ViewPager2>(R.id.fw_pager)
        // ViewPager2 keeps its pages in an internal RecyclerView, its first child; only a bound
        // page has a view holder, otherwise the !! throws.
        val rv = pager.getChildAt(0) as RecyclerView
        return find(rv.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView, EditText::class.java)
    }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    private fun texts(v: View) = find(v, TextView::class.java).map { it.text.toString() }

    @Test
    fun submitKeepsFieldsAcrossStepsAndStoresValuesSignatureAndRole() {
        val a = wizard("daily_care")
        // daily_care runs three steps of two fields each, as the inputs used below show.
        assertEquals("第 1 步 / 共 3 步", a.findViewById<TextView>(R.id.fw_step_label).text.toString())
        inputs(a).let { it[0].setText("5月1日"); it[1].setText("精神好") }
        click(a, R.id.fw_next)
        inputs(a).let { it[0].setText("午饭半碗"); it[1].setText("800") }
        // Going back must keep what was typed on both pages, and an edit made after returning is
        // the value stored.
        click(a, R.id.fw_prev)
        assertEquals("5月1日", inputs(a)[0].text.toString())
        inputs(a)[1].setText("精神一般")
        click(a, R.id.fw_next)
        assertEquals("午饭半碗", inputs(a)[0].text.toString())
        click(a, R.id.fw_next)
        assertEquals("第 3 步 / 共 3 步", a.findViewById<TextView>(R.id.fw_step_label).text.toString())
        inputs(a).let { it[0].setText("护工"); it[1].setText("无") }
        // A down at 10,10 and a move to 40,30 are stored as the stroke 10,10;40,30, with x,y pairs
        // joined by semicolons.
        val pad = find(a.window.decorView, SignaturePad::class.java).single()
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        // Only pending tasks run: a longer idle would let the short snackbar time out.
        a.findViewById<View>(R.id.fw_next).performClick(); shadowOf(Looper.getMainLooper()).idle()

        val r = NursingFormRecordStore.getAll().single()
        assertEquals("submitted", r.status)
        assertEquals("每日照护记录单", r.templateName)
        // Keys come from the template's fields across all three steps; the signer role equals the
        // role field typed on step 3.
        assertEquals(mapOf("date" to "5月1日", "mood" to "精神一般", "meals" to "午饭半碗", "water_ml" to "800",
            "role" to "护工", "remark" to "无"), r.values)
        assertEquals("10,10;40,30", r.signatureStroke)
        assertEquals("护工", r.signerRole)
        // Submitting finishes the activity while the saved snackbar is still in the window's view
        // tree.
        assertTrue(a.isFinishing)
        assertTrue(texts(a.window.decorView).contains("表单已保存"))
    }

    @Test
    fun draftSavesEnteredValuesWithoutSignature() {
        val a = wizard("fall_incident")
        inputs(a)[1].setText("卫生间")
        click(a, R.id.fw_draft)
        val r = NursingFormRecordStore.getAll().single()
        assertEquals("draft", r.status)
        assertEquals("卫生间", r.values["place"])
        // A draft keeps the values but stores an empty signature and role.
        assertEquals("", r.signatureStroke)
        assertEquals("", r.signerRole)
        assertTrue(a.isFinishing)
    }

    @Test
    fun filterLabelsFitInsideTheirSegments() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, HandbookFragment()).commitNow()
        // The SegmentedControl is the filter host's first child, and each segment is a TextView
        // with a fixed height.
        val filter = a.findViewById<LinearLayout>(R.id.hb_filter_host).getChildAt(0) as SegmentedControl
        (0 until filter.childCount).map { filter.getChildAt(it) as TextView }.forEach {
            // The fixed segment height less its vertical padding must hold a line of its text.
            assertTrue(it.layoutParams.height - it.paddingTop - it.paddingBottom >= it.textSize)
        }
    }

    @Test
    fun recordListFollowsFilterAndCardsOpenScreens() {
        // Two records, one draft and one submitted, so each filter segment narrows the list to one
        // card.
        NursingFormRecordStore.add(NursingFormRecord(id = "d1", templateId = "skin_check", templateName = "皮肤压力检查单",
            status = "draft", values = emptyMap()))
        NursingFormRecordStore.add(NursingFormRecord(id = "s1", templateId = "daily_care", templateName = "每日照护记录单",
            status = "submitted", values = emptyMap()))
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, HandbookFragment()).commitNow()
        val list = a.findViewById<LinearLayout>(R.id.hb_record_list)
        val filter = a.findViewById<LinearLayout>(R.id.hb_filter_host).getChildAt(0) as SegmentedControl
        assertEquals(2, list.childCount)
        // Segment 1 keeps drafts and segment 2 keeps submitted records; segment 0 shows both, as
        // the count of 2 above shows.
        filter.getChildAt(1).performClick()
        // Only the text before the last ' · ' is compared, leaving out the card's last segment.
        assertEquals(listOf("皮肤压力检查单 · draft"), texts(list).map { it.substringBeforeLast(" · ") })
        filter.getChildAt(2).performClick()
        assertEquals(listOf("每日照护记录单 · submitted"), texts(list).map { it.substringBeforeLast(" · ") })
        // After filtering, the only card is the submitted one, and it opens the export screen with
        // its id under record_id.
        list.getChildAt(0).performClick()
        shadowOf(a).nextStartedActivity.let {
            assertEquals(NursingFormExportActivity::class.java.name, it.component!!.className)
            assertEquals("s1", it.getStringExtra("record_id"))
        }

        val row = a.findViewById<LinearLayout>(R.id.hb_template_row)
        // Four template entries: the first opens the wizard on daily_care, and the last opens the
        // template picker.
        assertEquals(4, row.childCount)
        row.getChildAt(0).performClick()
        assertEquals("daily_care", shadowOf(a).nextStartedActivity.getStringExtra(FormWizardActivity.EXTRA_TEMPLATE))
        row.getChildAt(3).performClick()
        assertEquals(FormTemplatePickerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun exportShowsRecordAndCopiesItAsText() {
        // createdAt 0 makes the fill time the epoch, formatted below in the default time zone to
        // match the export text.
        val rec = NursingFormRecord(templateId = "fall_incident", templateName = "跌倒事件记录单", status = "submitted",
            values = mapOf("time" to "8点", "place" to "卫生间", "role" to "家属"), signatureStroke = "1,1;2,2",
            signerRole = "家属", createdAt = 0L)
        NursingFormRecordStore.add(rec)
        val intent = Intent(app, NursingFormExportActivity::class.java).putExtra("record_id", rec.id)
        val a = Robolectric.buildActivity(NursingFormExportActivity::class.java, intent).setup().get()
        val shown = texts(a.window.decorView)
        assertTrue(shown.containsAll(listOf("跌倒事件记录单", "发生地点", "卫生间", "已提交", "签名人身份", "已签名")))

        find(a.window.decorView, TextView::class.java).first { it.text == "复制为文本" }.performClick()
        val time = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(0L))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Every template field is listed in order, empty ones with nothing after the colon,
        // followed by the signer role and a signed marker rather than the stroke data.
        assertEquals(
            "跌倒事件记录单\n状态：已提交\n填写时间：$time\n发生时间：8点\n发生地点：卫生间\n经过描述：\n处理措施：\n" +
                "填写人身份（家属/护工）：家属\n签名人身份：家属\n签名：已签名",
            clip.getItemAt(0).text.toString(),
        )
        assertEquals("已复制到剪贴板，可粘贴分享", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unknownRecordIdClosesExport() {
        val intent = Intent(app, NursingFormExportActivity::class.java).putExtra("record_id", "nope")
        // An id with no stored record makes the export screen finish during setup.
        assertTrue(Robolectric.buildActivity(NursingFormExportActivity::class.java, intent).setup().get().isFinishing)
    }
}
