/*
 * These Robolectric tests cover MainActivity's overview tab and its bottom navigation: the five
 * tabs and their selection, keeping fragments across tab switches, the water buttons and cups, the
 * health-detail sheet, the seven-day task bars, the sleep and blood-pressure texts, and the quick
 * actions that open record screens. Each test seeds the static stores first where needed, then
 * starts the activity with start(). It clicks through the click() extension, which idles the
 * looper so posted refreshes have run. Last, it reads view text or the stores.
 */
package com.lornera.starcarehelper

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lornera.starcarehelper.ui.main.HealthScoreDetailSheet
import com.lornera.starcarehelper.ui.main.MainActivity
import com.lornera.starcarehelper.ui.main.OverviewFragment
import com.lornera.starcarehelper.ui.main.home.AbnormalEventActivity
import com.lornera.starcarehelper.ui.main.home.CareFlowActivity
import com.lornera.starcarehelper.ui.main.home.DietWellnessActivity
import com.lornera.starcarehelper.ui.main.home.EmergencyContactActivity
import com.lornera.starcarehelper.ui.main.home.SleepRecordActivity
import com.lornera.starcarehelper.ui.main.home.VitalsRecordActivity
import com.lornera.starcarehelper.ui.widget.BottomNavTabView
import com.lornera.starcarehelper.util.CareFlowStore
import com.lornera.starcarehelper.util.DietStore
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.VitalsStore
import com.lornera.starcarehelper.util.WaterIntakeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OverviewTest {

    /**
     * The expected bottom-bar order. Selection states are compared in this order, so reordering
     * the tabs changes every selection assertion.
     */
    private val tabIds = listOf(R.id.tab_overview, R.id.tab_medication, R.id.tab_tools, R.id.tab_profile, R.id.tab_mine)

    /**
     * Fully starts MainActivity and drains the main looper, so fragments and data loads the
     * activity posts have finished before a test reads views.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Clicks and then idles the looper, because tab switches and store-driven refreshes may be
     * posted rather than run inline.
     */
    private fun MainActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun startShowsOverviewAndFiveTabs() {
        val a = start()
        val ov = a.supportFragmentManager.findFragmentByTag("tag_overview")
        assertTrue(ov is OverviewFragment && ov.isVisible)
        val tabs = tabIds.map { a.findViewById<BottomNavTabView>(it) }
        assertEquals(listOf("总览", "用药", "护理册", "档案", "我的"), tabs.map { it.contentDescription.toString() })
        // Only the overview tab is selected at launch.
        assertEquals(listOf(true, false, false, false, false), tabs.map { it.isSelected })
        assertEquals("重点关注", a.text(R.id.dash_hero_score))
        // With no water logged, the progress reads 0 against the 2000 ml target.
        assertEquals("今日 0 / 2000 ml", a.text(R.id.dash_water_progress))
    }

    @Test
    fun tabSwitchKeepsFragmentsAndHighlightsTab() {
        val a = start()
        val fm = a.supportFragmentManager
        val ov = fm.findFragmentByTag("tag_overview")!!
        a.click(R.id.tab_medication)
        val med = fm.findFragmentByTag("tag_medication")!!
        // Switching tabs hides the overview fragment rather than removing it, and the medication
        // fragment is added under its own tag.
        assertTrue(med.isAdded && !med.isHidden && ov.isHidden)
        assertEquals(listOf(false, true, false, false, false), tabIds.map { a.findViewById<View>(it).isSelected })
        a.click(R.id.tab_overview)
        // assertSame proves the overview instance was reused, not rebuilt, when switching back.
        assertSame(ov, fm.findFragmentByTag("tag_overview"))
        assertTrue(ov.isVisible && med.isHidden)
        assertTrue(a.findViewById<View>(R.id.tab_overview).isSelected)
    }

    @Test
    fun waterButtonsAndCupsChangeTodayTotal() {
        val a = start()
        a.click(R.id.dash_water_add_500)
        assertEquals(500, WaterIntakeStore.getTodayWaterMl())
        assertEquals("今日 500 / 2000 ml", a.text(R.id.dash_water_progress))
        // The third cup sets the day to 750 ml, whatever was there.
        a.findViewById<LinearLayout>(R.id.dash_water_cups_row0).getChildAt(2).performClick()
        // Adding up would have given 500 + 750 = 1250. The 750 shows that a cup click sets the
        // total directly.
        assertEquals(750, WaterIntakeStore.getTodayWaterMl())
        assertEquals("今日 750 / 2000 ml", a.text(R.id.dash_water_progress))
        a.click(R.id.dash_water_reset)
        assertEquals("今日 0 / 2000 ml", a.text(R.id.dash_water_progress))
    }

    @Test
    fun chipOpensDetailSheetForItsDimension() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        c.get().click(R.id.dash_chip_risk)
        // The sheet is looked up anew each time because recreate() builds a new instance under the
        // same "health_detail" tag.
        fun sheet() = c.get().supportFragmentManager.findFragmentByTag("health_detail")!!.requireView() as ViewGroup
        assertEquals("风险提示", (sheet().getChildAt(0) as TextView).text.toString())
        // With no care-flow checks recorded, the task completion line reads 0%.
        assertEquals("• 本周任务完成约 0%", (sheet().getChildAt(1) as TextView).text.toString())
        // The sheet the system recreates, for example on rotation, keeps its dimension.
        c.recreate()
        ShadowLooper.idleMainLooper()
        assertEquals("风险提示", (sheet().getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun viewBuiltAgainForTheSameFragmentIsRefreshed() {
        (0 until 5).forEach { s -> listOf("morning", "medication", "night").forEach { CareFlowStore.toggleCheck(it, s, true) } }
        // The line above ticks items 0 to 4 in each of the three flows for today, and one morning
        // medicine is added. The test then checks the rebuilt view shows this data rather than
        // empty defaults.
        MedicineStore.addMedicine(MedicineStore.MedicineItem(name = "阿司匹林", periodMorning = true))
        val a = start()
        val fm = a.supportFragmentManager
        val ov = fm.findFragmentByTag("tag_overview")!!
        // Detaching and attaching destroys the fragment's view and builds a new one.
        fm.beginTransaction().detach(ov).commitNow()
        fm.beginTransaction().attach(ov).commitNow()
        ShadowLooper.idleMainLooper()
        // The medicine has no check-in, so the morning count is 0 of the 1 medicine.
        assertEquals("0/1", a.text(R.id.dash_med_morning_count))
        val bar = a.findViewById<View>(R.id.dash_task_day_0).findViewById<View>(R.id.dash_task_seg_bar)
        // Today's bar (day 0) must be wider than 4 dp. Judging by this test, that width is the
        // floor of an empty bar, so a wider bar shows that today's checks reached the new view.
        assertTrue(bar.layoutParams.width > (4 * a.resources.displayMetrics.density).toInt())
    }

    @Test
    fun taskDaysOnTargetFeedTheScore() {
        (0 until 5).forEach { CareFlowStore.toggleCheck("morning", it, true); CareFlowStore.toggleCheck("night", it, true) }
        (0 until 3).forEach { CareFlowStore.toggleCheck("medication", it, true) }
        val a = start()
        // Morning and night get items 0 to 4 ticked and medication gets items 0 to 2. The test
        // expects this to make one of the seven days on target. The risk sheet then reports 1 / 7
        // ≈ 14.3%, shown as 14%.
        assertEquals(a.getString(R.string.dash_task_count_fmt, 1, 7), a.text(R.id.dash_task_count))
        a.click(R.id.dash_chip_risk)
        val sheet = a.supportFragmentManager.findFragmentByTag("health_detail") as HealthScoreDetailSheet
        // The second child of the sheet is the first bullet line, which holds the completion
        // percent.
        assertEquals("• 本周任务完成约 14%", ((sheet.requireView() as ViewGroup).getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun taskBarsAreLabelledWithTheirDaysWeekdays() {
        val a = start()
        // Bar i shows the day i days before today and is labelled with that day's weekday.
        val weekday = SimpleDateFormat("EEE", Locale.CHINA)
        val days = listOf(R.id.dash_task_day_0, R.id.dash_task_day_1, R.id.dash_task_day_2, R.id.dash_task_day_3,
            R.id.dash_task_day_4, R.id.dash_task_day_5, R.id.dash_task_day_6)
        days.forEachIndexed { i, id ->
            val label = a.findViewById<View>(id).findViewById<TextView>(R.id.dash_task_week_label).text.toString()
            // Day i is worked out as today minus i days and formatted with the Chinese short
            // weekday pattern. For example, i = 1 is yesterday's weekday.
            assertEquals(weekday.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -i) }.time), label)
        }
    }

    @Test
    fun storedBpAndSleepShowInChartTexts() {
        val tenDaysAgo = System.currentTimeMillis() - 10 * 86_400_000L
        VitalsStore.addVital(VitalsStore.VitalItem(type = "bp", systolic = 135, diastolic = 85, createdAt = tenDaysAgo))
        DietStore.addSleepRecord(DietStore.SleepRecord("好", 8f))
        DietStore.addSleepRecord(DietStore.SleepRecord("一般", 6f, createdAt = System.currentTimeMillis() - 86_400_000L))
        val a = start()
        // Two nights of 8 and 6 hours give (8 + 6) / 2 = 7.0 as the average, with 8.0 as the
        // longest and 6.0 as the shortest.
        assertEquals("平均 7.0 小时", a.text(R.id.dash_sleep_avg))
        assertEquals("最长 8.0 小时 · 最短 6.0 小时", a.text(R.id.dash_sleep_stats))
        // The reading is older than 7 days: only the 30-day range shows it.
        assertEquals("暂无血压记录", a.text(R.id.dash_bp_last))
        val range = a.findViewById<ViewGroup>(R.id.dash_bp_range_host).getChildAt(0) as ViewGroup
        // The first child of the range host is the range selector. Its child 1 is the 30-day
        // range, which takes in the reading from ten days ago.
        range.getChildAt(1).performClick()
        assertTrue(a.text(R.id.dash_bp_last).startsWith("最近一次 135/85 mmHg"))
    }

    @Test
    fun quickActionsAndCardsOpenScreensOrTabs() {
        val a = start()
        listOf(
            R.id.dash_quick_vitals to VitalsRecordActivity::class.java,
            R.id.dash_quick_diet to DietWellnessActivity::class.java,
            R.id.dash_quick_abnormal to AbnormalEventActivity::class.java,
            R.id.dash_quick_contact to EmergencyContactActivity::class.java,
            R.id.dash_bp_action to VitalsRecordActivity::class.java,
            R.id.dash_sleep_action to SleepRecordActivity::class.java,
            R.id.dash_task_card to CareFlowActivity::class.java,
        ).forEach { (id, cls) ->
            a.click(id)
            // Each click starts exactly one screen, and nextStartedActivity consumes it, so each
            // pair checks only its own intent.
            assertEquals(cls.name, shadowOf(a).nextStartedActivity.component!!.className)
        }
        // The noon medicine card does not start a screen. It switches to the medication tab, which
        // is then selected and shown.
        a.click(R.id.dash_med_noon)
        assertTrue(a.findViewById<View>(R.id.tab_medication).isSelected)
        assertFalse(a.supportFragmentManager.findFragmentByTag("tag_medication")!!.isHidden)
    }
}
