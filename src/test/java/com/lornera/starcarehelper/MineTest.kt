/*
 * These Robolectric tests drive the screens under the "mine" tab: the segmented page that swaps a
 * week view and an environment check, the week summary chips, the zone checklist rows and screen,
 * the tools cells and drawer, and the article and lesson cards. Most tests host one fragment in a
 * plain AppCompatActivity through host() and look it up again by the tag "f". They then click
 * views and read back both the rendered text and the static stores (ChecklistStore, MedicineStore,
 * VitalsStore, LessonStore). Any clicks that post work are followed by
 * ShadowLooper.idleMainLooper(), so posted updates land before the assertions run. Started screens
 * are checked through the intent Robolectric records on the host activity.
 */
package com.lornera.starcarehelper

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.ui.main.EnvCheckFragment
import com.lornera.starcarehelper.ui.main.MainActivity
import com.lornera.starcarehelper.ui.main.MineFragment
import com.lornera.starcarehelper.ui.main.ToolsFragment
import com.lornera.starcarehelper.ui.main.WeekFragment
import com.lornera.starcarehelper.ui.main.ZoneChecklistActivity
import com.lornera.starcarehelper.ui.main.care.CareArticle
import com.lornera.starcarehelper.ui.main.care.CareArticleActivity
import com.lornera.starcarehelper.ui.main.home.WeeklyReportActivity
import com.lornera.starcarehelper.ui.widget.SegmentedControl
import com.lornera.starcarehelper.util.ChecklistStore
import com.lornera.starcarehelper.util.LessonStore
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.SeedStore
import com.lornera.starcarehelper.util.VitalsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MineTest {

    /**
     * Builds and fully starts a bare AppCompatActivity, then adds f over android.R.id.content with
     * the tag "f". commitNow() makes the fragment's view exist as soon as the call returns. The
     * looper is idled so work the fragment posts in its startup also runs. The controller is
     * returned rather than the activity, so callers can still recreate(), pause() or resume() it.
     */
    private fun host(f: Fragment): ActivityController<AppCompatActivity> {
        val c = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        c.get().supportFragmentManager.beginTransaction().add(android.R.id.content, f, "f").commitNow()
        ShadowLooper.idleMainLooper()
        return c
    }

    /**
     * Reads a child's text as a plain String. The lookup throws if the id is missing, so a missing
     * view fails the test instead of passing quietly.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun segmentSwitchesWeekAndEnvCheckAndSurvivesRecreation() {
        val c = host(MineFragment())
        // Looks the fragment up again on every call because recreate() replaces the activity and
        // its fragments, so a reference taken earlier would point at the old, destroyed instance.
        fun mine() = c.get().supportFragmentManager.findFragmentByTag("f")!!
        fun child(tag: String) = mine().childFragmentManager.findFragmentByTag(tag)
        // At start the week sub-page exists and is shown. The env-check sub-page is only asserted
        // after the switch.
        assertFalse(child("mine_week")!!.isHidden)

        // Segment index 1 is the env-check page. Clicking it should hide the week child and add or
        // show an EnvCheckFragment under the tag "mine_env_check".
        mine().requireView().findViewById<SegmentedControl>(R.id.mine_segment).getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(child("mine_week")!!.isHidden)
        assertTrue(child("mine_env_check") is EnvCheckFragment)
        assertFalse(child("mine_env_check")!!.isHidden)

        // Recreation checks that the chosen segment (index 1) and each child's hidden state come
        // back from saved state, rather than resetting to the week page.
        c.recreate()
        ShadowLooper.idleMainLooper()
        val seg = mine().requireView().findViewById<SegmentedControl>(R.id.mine_segment)
        assertEquals(1, seg.getSelectedIndex())
        assertFalse(child("mine_env_check")!!.isHidden)
        assertTrue(child("mine_week")!!.isHidden)
        // One ToolsFragment per sub-page, not a second copy after recreation.
        assertEquals(1, child("mine_week")!!.childFragmentManager.fragments.size)

        // Clicking segment 0 must reverse the switch on the recreated instance, not only on a
        // fresh one.
        seg.getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(child("mine_week")!!.isHidden)
        assertTrue(child("mine_env_check")!!.isHidden)
    }

    @Test
    fun mineTabShownAgainShowsRecordsAddedOnOtherTabs() {
        // Uses the real MainActivity so the bottom tabs drive which fragment is shown. tab() idles
        // the looper after each click so the tab switch and any refresh finish first.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tab(id: Int) { a.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }
        val app = RuntimeEnvironment.getApplication()
        tab(R.id.tab_mine)
        // With no medicine recorded in this test, the summary is expected to read the format with
        // 0 and 0.
        assertEquals(app.getString(R.string.week_summary_med_fmt, 0, 0), text(a.window.decorView, R.id.week_summary_med))
        tab(R.id.tab_medication)
        // One morning medicine plus one "早晨" check-in is expected to show as 1 of 1 once the mine
        // tab is shown again. That proves the week view reloads when it returns, not only when it
        // is first built.
        val m = MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true).also { MedicineStore.addMedicine(it) }
        MedicineStore.toggleCheckin(m.id, "早晨")
        ChecklistStore.setChecked("zone_living", "item_1", true)
        tab(R.id.tab_mine)
        assertEquals(app.getString(R.string.week_summary_med_fmt, 1, 1), text(a.window.decorView, R.id.week_summary_med))
        // One ticked item in zone_living out of 16 in total must reach the tools zone count nested
        // inside the mine page.
        assertEquals(app.getString(R.string.tools_zone_count_fmt, 1, 16), text(a.window.decorView, R.id.tools_zone_count))
    }

    @Test
    fun weekChipChangesSummary() {
        // A blood-pressure reading made exactly 24 hours ago. The first assertion expects 0, so
        // the day selected at start does not include it.
        val yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 130, diastolic = 80, createdAt = yesterday))
        val v = host(WeekFragment()).get().supportFragmentManager.findFragmentByTag("f")!!.requireView()
        val vitalsText = { text(v, R.id.week_summary_vitals) }
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.week_summary_vitals_fmt, 0), vitalsText())

        val row = v.findViewById<LinearLayout>(R.id.week_day_row)
        assertEquals(7, row.childCount)
        // The row has 7 day chips. The test expects chip 5 to be the day holding yesterday's
        // reading: after the click, the summary counts 1 vital, chip 5 is selected and chip 6 is
        // no longer selected. No looper idle is done here, so the summary must update
        // synchronously on click.
        row.getChildAt(5).performClick()
        assertEquals(app.getString(R.string.week_summary_vitals_fmt, 1), vitalsText())
        assertTrue(row.getChildAt(5).isSelected)
        assertFalse(row.getChildAt(6).isSelected)
    }

    @Test
    fun envCheckRowTogglesAndCounts() {
        val c = host(EnvCheckFragment())
        val v = c.get().supportFragmentManager.findFragmentByTag("f")!!.requireView()
        val app = RuntimeEnvironment.getApplication()
        // Each section card's children are title, count, four item rows and the detail link, so
        // index 2 is the first item row, zone_living/item_1.
        val firstCard = v.findViewById<LinearLayout>(R.id.env_check_sections).getChildAt(0) as LinearLayout
        // Children: title, count, four rows, detail link.
        val row = firstCard.getChildAt(2)
        // One click writes the tick to ChecklistStore and updates three places at once: the row's
        // checkbox state, the overall "1 of 16" progress and this card's count.
        row.performClick()
        assertTrue(ChecklistStore.isChecked("zone_living", "item_1"))
        assertTrue(row.findViewById<View>(R.id.zc_item_checkbox).isSelected)
        assertEquals(app.getString(R.string.env_check_progress_fmt, 1, 16), text(v, R.id.env_check_progress))
        // The card count is found by its view tag "count_zone_living", not an id, and reads
        // checked/total for that card: 1 of its 4 rows.
        assertEquals("1/4", v.findViewWithTag<TextView>("count_zone_living").text.toString())
        row.performClick()
        assertFalse(ChecklistStore.isChecked("zone_living", "item_1"))
        assertEquals(app.getString(R.string.env_check_progress_fmt, 0, 16), text(v, R.id.env_check_progress))
        // An item ticked on the zone checklist screen shows on its row when this page resumes.
        ChecklistStore.setChecked("zone_living", "item_2", true)
        // The store is changed behind the fragment's back. pause().resume() must re-read it, so
        // the row at index 3 (item_2) shows as selected without any click.
        c.pause().resume()
        assertTrue(firstCard.getChildAt(3).findViewById<View>(R.id.zc_item_checkbox).isSelected)
    }

    @Test
    fun zoneChecklistTogglesAndMissingSectionCloses() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ZoneChecklistActivity::class.java)
            .putExtra("section_id", "zone_bedroom").putExtra("section_title", "卧室")
        val a = Robolectric.buildActivity(ZoneChecklistActivity::class.java, intent).setup().get()
        // The title is built from the "section_title" extra with a fixed suffix.
        assertEquals("卧室 检查清单", text(a.window.decorView, R.id.zc_title))
        val box = a.findViewById<LinearLayout>(R.id.zc_root).getChildAt(0) as LinearLayout
        // The first child of zc_root holds the bedroom's 4 rows, so index 1 is item_2. Two clicks
        // check that the same row toggles on and then back off.
        assertEquals(4, box.childCount)
        box.getChildAt(1).performClick()
        assertTrue(ChecklistStore.isChecked("zone_bedroom", "item_2"))
        assertTrue(box.getChildAt(1).findViewById<View>(R.id.zc_item_checkbox).isSelected)
        box.getChildAt(1).performClick()
        assertFalse(ChecklistStore.isChecked("zone_bedroom", "item_2"))

        // Started with no extras at all, the screen is expected to show the "参数错误" toast and
        // finish at once instead of showing an empty checklist.
        val bad = Robolectric.buildActivity(ZoneChecklistActivity::class.java).setup().get()
        assertTrue(bad.isFinishing)
        assertEquals("参数错误", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun toolCellZoneRowAndDrawer() {
        val c = host(ToolsFragment())
        val v = c.get().supportFragmentManager.findFragmentByTag("f")!!.requireView()
        v.findViewById<View>(R.id.tools_tool_weekly).performClick()
        // nextStartedActivity returns and consumes the latest recorded intent, so each following
        // check reads only the intent from its own click.
        assertEquals(WeeklyReportActivity::class.java.name, shadowOf(c.get()).nextStartedActivity.component!!.className)

        // The zone row passes its section id as the "section_id" extra, the key
        // ZoneChecklistActivity reads.
        v.findViewById<View>(R.id.tools_zone_row_bathroom).performClick()
        val zone = shadowOf(c.get()).nextStartedActivity
        assertEquals(ZoneChecklistActivity::class.java.name, zone.component!!.className)
        assertEquals("zone_bathroom", zone.getStringExtra("section_id"))

        v.findViewById<View>(R.id.tools_drawer_header).performClick()
        // The content is hidden when the 200 ms fade-out ends.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(View.GONE, v.findViewById<View>(R.id.tools_drawer_content).visibility)
        assertEquals("展开", text(v, R.id.tools_drawer_chevron))
    }

    @Test
    fun articleAndLessonOpenCareArticle() {
        val app = RuntimeEnvironment.getApplication()
        SeedStore.seedAllIfNeeded(app)
        // Seeding must run before the fragment is built so the lesson list has rows. The first
        // lesson is kept to compare against the one opened from row 0.
        val lesson = LessonStore.get().first()
        val c = host(MineFragment())
        val v = c.get().supportFragmentManager.findFragmentByTag("f")!!.requireView()
        val article = CareArticle.today()

        v.findViewById<View>(R.id.mine_article_card).performClick()
        // The recorded intent is fed straight into a new CareArticleActivity. That checks the
        // extras the card sends are enough to render today's article title and body.
        val a = Robolectric.buildActivity(CareArticleActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        assertEquals(article.title, text(a.window.decorView, R.id.article_title))
        assertEquals(article.content, text(a.window.decorView, R.id.article_content))

        val lessons = v.findViewById<LinearLayout>(R.id.mine_lesson_list)
        assertEquals(LessonStore.get().size, lessons.childCount)
        lessons.getChildAt(0).performClick()
        val l = Robolectric.buildActivity(CareArticleActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        assertEquals(lesson.title, text(l.window.decorView, R.id.article_title))
        // Only the last block's text is checked, with contains(), because the lesson body is built
        // from several blocks joined into one text view.
        assertTrue(text(l.window.decorView, R.id.article_content).contains(lesson.blocks.last().text))
    }
}
