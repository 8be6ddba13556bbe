/*
 * Shows a dashboard tab that reads several data stores and draws a care score with three rings, a
 * blood-pressure line chart, per-period medication counts, a seven-day sleep bar chart, a
 * water-cup grid and weekly care-task bars. onCreateView wraps the layout, and onViewCreated then
 * binds the views, builds the cups, wires the taps and runs refreshAll. refreshAll runs again on
 * every resume and whenever the fragment is unhidden, so data written by the launched activities
 * or by other tabs shows up. Every lateinit view field must be bound before any refresh method
 * runs. The view lists are indexed in a fixed order: periods 0–3 and days 0–6.
 */
package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.main.home.AbnormalEventActivity
import com.lornera.starcarehelper.ui.main.home.CareFlowActivity
import com.lornera.starcarehelper.ui.main.home.DietWellnessActivity
import com.lornera.starcarehelper.ui.main.home.EmergencyContactActivity
import com.lornera.starcarehelper.ui.main.home.SleepRecordActivity
import com.lornera.starcarehelper.ui.main.home.VitalsRecordActivity
import com.lornera.starcarehelper.ui.widget.BarChartView
import com.lornera.starcarehelper.ui.widget.LineChartView
import com.lornera.starcarehelper.ui.widget.SegmentedControl
import com.lornera.starcarehelper.ui.widget.SemiWaterGaugeView
import com.lornera.starcarehelper.ui.widget.TabPageBackground
import com.lornera.starcarehelper.ui.widget.TabPromoCard
import com.lornera.starcarehelper.ui.widget.TripleHealthRingsView
import com.lornera.starcarehelper.util.DietStore
import com.lornera.starcarehelper.util.HealthScoreCalculator
import com.lornera.starcarehelper.util.HealthScoreDetailStore
import com.lornera.starcarehelper.util.MedDoseStateStore
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.VitalsStore
import com.lornera.starcarehelper.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no data of its own beyond view references and the chart range; every refresh reads the
 * stores again and rewrites the bound views.
 */
class OverviewFragment : Fragment() {

    private lateinit var heroScore: TextView
    private lateinit var heroRings: TripleHealthRingsView
    private lateinit var basisList: LinearLayout
    private lateinit var chipChronic: TextView
    private lateinit var chipCare: TextView
    private lateinit var chipRisk: TextView

    private lateinit var bpChart: LineChartView
    private lateinit var bpRangeHost: LinearLayout
    private lateinit var bpLast: TextView
    private lateinit var bpAction: TextView
    /**
     * Chart range in days, either 7 or 30, set by the segmented control; refreshBp treats any
     * value up to 7 as the weekly range.
     */
    private var bpDays = 7

    /**
     * Seven task bars, bar i for the day i days before today; refreshTask resizes them by the same
     * index as its daily ratios.
     */
    private val taskSegViews = mutableListOf<View>()
    private lateinit var taskCount: TextView

    private lateinit var medMorning: LinearLayout
    private lateinit var medNoon: LinearLayout
    private lateinit var medEvening: LinearLayout
    private lateinit var medNight: LinearLayout
    /**
     * Index 0..3 means morning, noon, evening and night, matching the order of the period list in
     * refreshMed.
     */
    private val medCountViews = mutableListOf<TextView>()
    private val medDotViews = mutableListOf<View>()

    private lateinit var sleepAvg: TextView
    private lateinit var sleepAction: TextView
    private lateinit var sleepChart: BarChartView
    private lateinit var sleepStats: TextView

    private lateinit var waterProgress: TextView
    private lateinit var waterGauge: SemiWaterGaugeView
    private lateinit var waterCupsRow0: LinearLayout
    private lateinit var waterCupsRow1: LinearLayout
    private var latestScore: HealthScoreCalculator.Score? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // onViewCreated expects the returned root to be a FrameLayout whose child at index 1 holds
        // the inflated layout.
        return TabPageBackground.wrap(
            inflater.inflate(R.layout.fragment_overview, container, false),
            R.drawable.bg_tab_overview
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lookups run on the scrolling child rather than the root, so ids inside the inflated
        // layout are searched there.
        val scroller = (view as FrameLayout).getChildAt(1)
        val shellContent = scroller.findViewById<LinearLayout>(R.id.tab_shell_content)
        TabPromoCard.attach(shellContent, R.drawable.img_tab_promo_duty, R.string.tab_promo_duty_title, R.string.tab_promo_duty_subtitle)
        // Binding must come first because bindWaterCups, bindActions and every refresh read the
        // lateinit fields it sets.
        bindViews(scroller)
        bindWaterCups()
        bindActions(view)
        refreshAll()
    }

    /**
     * Picks up records saved in activities started from this screen, such as vitals or sleep
     * entries.
     */
    override fun onResume() {
        super.onResume()
        refreshAll()
    }

    /**
     * Hiding and showing a fragment does not trigger onResume, so the data is refreshed here when
     * it becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshAll()
    }

    private fun bindViews(view: View) {
        heroRings = view.findViewById(R.id.dash_hero_rings)
        heroScore = view.findViewById(R.id.dash_hero_score)
        chipChronic = view.findViewById(R.id.dash_chip_chronic)
        chipCare = view.findViewById(R.id.dash_chip_care)
        chipRisk = view.findViewById(R.id.dash_chip_risk)
        basisList = view.findViewById(R.id.dash_basis_list)

        bpChart = view.findViewById(R.id.dash_bp_chart)
        bpChart.targetBandEnabled = true
        bpRangeHost = view.findViewById(R.id.dash_bp_range_host)
        // Adds the segmented control only if the host is still empty, so binding again cannot
        // stack a second control.
        if (bpRangeHost.childCount == 0) {
            val seg = SegmentedControl(requireContext()).apply {
                useCompactStyle = true
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setSegments(listOf(getString(R.string.ov_bp_7d), getString(R.string.ov_bp_30d)))
                // Index 0 selects 7 days and any other index selects 30; the chart redraws at
                // once, without a full refresh.
                onSelectionChanged = { index ->
                    bpDays = if (index == 0) 7 else 30
                    refreshBp()
                }
            }
            bpRangeHost.addView(seg)
        }
        bpLast = view.findViewById(R.id.dash_bp_last)
        bpAction = view.findViewById(R.id.dash_bp_action)

        // The ring view and the care chip both open the detail sheet on the "care" key.
        heroRings.setOnClickListener {
            HealthScoreDetailSheet.show(this, "care")
        }
        chipChronic.setOnClickListener { HealthScoreDetailSheet.show(this, "chronic") }
        chipCare.setOnClickListener { HealthScoreDetailSheet.show(this, "care") }
        chipRisk.setOnClickListener { HealthScoreDetailSheet.show(this, "risk") }

        medMorning = view.findViewById(R.id.dash_med_morning)
        medNoon = view.findViewById(R.id.dash_med_noon)
        medEvening = view.findViewById(R.id.dash_med_evening)
        medNight = view.findViewById(R.id.dash_med_night)
        // A view built again for this fragment replaces the old view's entries.
        medCountViews.clear()
        medDotViews.clear()
        medCountViews.add(view.findViewById(R.id.dash_med_morning_count))
        medCountViews.add(view.findViewById(R.id.dash_med_noon_count))
        medCountViews.add(view.findViewById(R.id.dash_med_evening_count))
        medCountViews.add(view.findViewById(R.id.dash_med_night_count))
        medDotViews.add(view.findViewById(R.id.dash_med_morning_dot))
        medDotViews.add(view.findViewById(R.id.dash_med_noon_dot))
        medDotViews.add(view.findViewById(R.id.dash_med_evening_dot))
        medDotViews.add(view.findViewById(R.id.dash_med_night_dot))

        sleepAvg = view.findViewById(R.id.dash_sleep_avg)
        sleepAction = view.findViewById(R.id.dash_sleep_action)
        sleepChart = view.findViewById(R.id.dash_sleep_chart)
        sleepStats = view.findViewById(R.id.dash_sleep_stats)

        waterProgress = view.findViewById(R.id.dash_water_progress)
        waterGauge = view.findViewById(R.id.dash_water_gauge)
        waterCupsRow0 = view.findViewById(R.id.dash_water_cups_row0)
        waterCupsRow1 = view.findViewById(R.id.dash_water_cups_row1)

        taskCount = view.findViewById(R.id.dash_task_count)
        // Each day container holds a bar and a label with the same child ids, so each lookup is
        // scoped to its container.
        taskSegViews.clear()
        listOf(
            R.id.dash_task_day_0, R.id.dash_task_day_1, R.id.dash_task_day_2,
            R.id.dash_task_day_3, R.id.dash_task_day_4, R.id.dash_task_day_5, R.id.dash_task_day_6
        ).forEach { id ->
            taskSegViews.add(view.findViewById<View>(id).findViewById(R.id.dash_task_seg_bar))
        }
        val weekDays = listOf(
            R.string.weekday_1, R.string.weekday_2, R.string.weekday_3,
            R.string.weekday_4, R.string.weekday_5, R.string.weekday_6, R.string.weekday_7
        )
        // Container i shows the day i days before today, so its label names that day's weekday.
        // weekday_1 is Monday and Calendar.SUNDAY is 1, so (DAY_OF_WEEK + 5) % 7 indexes weekDays.
        weekDays.indices.forEach { i ->
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -i) }
            val dayRes = weekDays[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7]
            val dayId = listOf(
                R.id.dash_task_day_0, R.id.dash_task_day_1, R.id.dash_task_day_2,
                R.id.dash_task_day_3, R.id.dash_task_day_4, R.id.dash_task_day_5, R.id.dash_task_day_6
            )[i]
            view.findViewById<View>(dayId).findViewById<TextView>(R.id.dash_task_week_label)
                .setText(dayRes)
        }
    }

    /**
     * Rebuilds all eight cup cells from today's total, with 250 ml per cup and at most 8 filled:
     * 600 ml fills 2 cups, 2500 ml fills all 8.
     */
    private fun bindWaterCups() {
        waterCupsRow0.removeAllViews()
        waterCupsRow1.removeAllViews()
        val ctx = requireContext()
        val totalMl = WaterIntakeStore.getTodayWaterMl()
        val filledCups = (totalMl / 250).coerceAtMost(8)
        for (i in 0 until 8) {
            // Cups 0–3 go in the first row and cups 4–7 in the second.
            val row = if (i < 4) waterCupsRow0 else waterCupsRow1
            val cell = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER_HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    // Cells are 4 dp apart, with no outer margin at either end of a row (i % 4
                    // equal to 0 or 3).
                    marginStart = if (i % 4 == 0) 0 else dp(4)
                    marginEnd = if (i % 4 == 3) 0 else dp(4)
                }
                setPadding(dp(2), dp(2), dp(2), dp(2))
                setBackgroundResource(
                    if (i < filledCups) R.drawable.bg_water_intake_slot_filled
                    else R.drawable.bg_water_intake_slot_empty
                )
                minimumHeight = dp(36)
                // Tapping a cup sets today's intake to that many cups.
                setOnClickListener {
                    // The reset comes before the add so the tap sets an absolute total rather than
                    // adding to it; tapping cup 3 always leaves 750 ml.
                    WaterIntakeStore.resetToday()
                    WaterIntakeStore.addWater((i + 1) * 250)
                    // refreshWater calls bindWaterCups again, so the cell that was tapped is
                    // replaced by a new one.
                    refreshWater()
                }
            }
            val icon = ImageView(ctx).apply {
                setImageResource(R.drawable.ic_water_droplet_small)
                // Empty cups keep their icon but draw it faded.
                alpha = if (i < filledCups) 1f else 0.35f
                layoutParams = LinearLayout.LayoutParams(dp(14), dp(16))
            }
            cell.addView(icon)
            cell.addView(TextView(ctx).apply {
                text = getString(R.string.dash_water_slot_fmt, i + 1)
                textSize = 9f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(0, dp(2), 0, 0)
            })
            row.addView(cell)
        }
    }

    private fun bindActions(root: View) {
        bpAction.setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
        // All four period tiles go to the same medication screen; if the host is not MainActivity,
        // the safe cast makes the tap do nothing.
        medMorning.setOnClickListener { (activity as? MainActivity)?.navigateToMedication() }
        medNoon.setOnClickListener { (activity as? MainActivity)?.navigateToMedication() }
        medEvening.setOnClickListener { (activity as? MainActivity)?.navigateToMedication() }
        medNight.setOnClickListener { (activity as? MainActivity)?.navigateToMedication() }

        // Unlike the cup cells, these buttons add to the current total.
        root.findViewById<View>(R.id.dash_water_add_250).setOnClickListener {
            WaterIntakeStore.addWater(250)
            refreshWater()
        }
        root.findViewById<View>(R.id.dash_water_add_500).setOnClickListener {
            WaterIntakeStore.addWater(500)
            refreshWater()
        }
        root.findViewById<View>(R.id.dash_water_reset).setOnClickListener {
            WaterIntakeStore.resetToday()
            refreshWater()
        }

        // The nullable lookup lets the layout omit this button, in which case no listener is set.
        root.findViewById<View?>(R.id.dash_med_action)?.setOnClickListener {
            (activity as? MainActivity)?.navigateToMedication()
        }

        root.findViewById<View>(R.id.dash_task_card).setOnClickListener {
            startActivity(Intent(requireContext(), CareFlowActivity::class.java))
        }

        root.findViewById<View>(R.id.dash_quick_vitals).setOnClickListener {
            startActivity(Intent(requireContext(), VitalsRecordActivity::class.java))
        }
        root.findViewById<View>(R.id.dash_quick_diet).setOnClickListener {
            startActivity(Intent(requireContext(), DietWellnessActivity::class.java))
        }
        root.findViewById<View>(R.id.dash_quick_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        root.findViewById<View>(R.id.dash_quick_contact).setOnClickListener {
            startActivity(Intent(requireContext(), EmergencyContactActivity::class.java))
        }

        sleepAction.setOnClickListener {
            startActivity(Intent(requireContext(), SleepRecordActivity::class.java))
        }
    }

    /**
     * Each part reads its own stores, so the order only matters in that refreshHero stores
     * latestScore before the others run.
     */
    private fun refreshAll() {
        refreshHero()
        refreshBp()
        refreshMed()
        refreshSleep()
        refreshWater()
        refreshTask()
    }

    /**
     * The care level text derived from the total is used both as the large label and as the ring's
     * centre title.
     */
    private fun refreshHero() {
        val s = HealthScoreCalculator.currentScore()
        latestScore = s
        val level = HealthScoreDetailStore.careLevel(s.total)
        heroScore.text = level
        heroRings.centerTitle = level
        heroRings.centerSubtitle = getString(R.string.dash_hero_score_label)
        heroRings.chronicProgress = HealthScoreDetailStore.progressChronic(s)
        heroRings.careProgress = HealthScoreDetailStore.progressCare(s)
        heroRings.riskProgress = HealthScoreDetailStore.progressRisk(s)
        chipChronic.text = getString(
            R.string.ov_ring_chronic,
            HealthScoreDetailStore.chronicLevel(s.bpRate, s.medRate)
        )
        chipCare.text = getString(R.string.ov_ring_care, s.total)
        chipRisk.text = getString(
            R.string.ov_ring_risk,
            HealthScoreDetailStore.riskLevel(s.taskRate, s.recordRate)
        )
        refreshBasis(s)
    }

    /**
     * Clears and rebuilds the basis rows on every refresh, so old rows never pile up.
     */
    private fun refreshBasis(s: HealthScoreCalculator.Score) {
        basisList.removeAllViews()
        val items = HealthScoreDetailStore.basisItems(s)
        items.forEach { item ->
            basisList.addView(TextView(requireContext()).apply {
                text = "${item.title} · ${item.detail}"
                textSize = 13f
                setPadding(0, dp(8), 0, 0)
                setTextColor(
                    ContextCompat.getColor(
                        requireContext(), R.color.text_primary
                    )
                )
                setOnClickListener {
                    // "vitals" opens the vitals screen, "handbook" and "medication" switch tabs
                    // through MainActivity, and any other target, including an unknown one, opens
                    // the care-flow screen.
                    when (item.targetActivity) {
                        "vitals" -> startActivity(
                            Intent(requireContext(), VitalsRecordActivity::class.java)
                        )
                        "handbook" -> (activity as? MainActivity)?.navigateToHandbook()
                        "medication" -> (activity as? MainActivity)?.navigateToMedication()
                        else -> startActivity(
                            Intent(requireContext(), CareFlowActivity::class.java)
                        )
                    }
                }
            })
        }
    }

    private fun refreshBp() {
        // Maps each day label to that day's record, or to null when the day has none; chart points
        // follow the map's order.
        val map = if (bpDays <= 7) VitalsStore.getLast7DaysByType("bp") else VitalsStore.getLast30DaysByType("bp")
        bpChart.submitData(
            map.entries.map { (label, r) ->
                LineChartView.Point(label, r?.systolic, r?.diastolic)
            }
        )
        // The latest reading is the non-null record with the greatest createdAt; a record missing
        // either pressure value shows the empty text.
        val latest = map.values.filterNotNull().maxByOrNull { it.createdAt }
        bpLast.text = if (latest?.systolic != null && latest.diastolic != null) {
            val d = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(latest.createdAt))
            getString(R.string.dash_bp_last_format, latest.systolic.toString(), latest.diastolic.toString(), d)
        } else getString(R.string.dash_bp_empty)
    }

    private fun refreshMed() {
        // These strings are both the keys for the when branch below and the period names passed to
        // the dose stores, so they must match what those stores save; their order matches
        // medCountViews.
        val periods = listOf("早晨", "午间", "晚间", "睡前")
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        periods.forEachIndexed { i, period ->
            val meds = MedicineStore.getMedicineList().filter { m ->
                when (period) {
                    "早晨" -> m.periodMorning
                    "午间" -> m.periodNoon
                    "晚间" -> m.periodEvening
                    "睡前" -> m.periodNight
                    else -> false
                }
            }
            val total = meds.size
            // A medicine counts as done if either store marks it for today and this period, and it
            // is counted only once even if both do.
            val done = meds.count { m ->
                MedDoseStateStore.getState(m.id, todayStr, period) == "taken" ||
                    MedicineStore.isDatePeriodChecked(m.id, todayStr, period)
            }
            medCountViews[i].text = "$done/$total"
            // A period with no medicines is never complete, so 0/0 gets the tertiary colour, 2/3
            // gets secondary_dark and 3/3 gets success.
            val complete = total > 0 && done == total
            medDotViews[i].setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    when {
                        complete -> R.color.success
                        total == 0 -> R.color.text_tertiary
                        else -> R.color.secondary_dark
                    }
                )
            )
        }
    }

    /**
     * Builds a seven-day window that ends today, with one slot per day.
     */
    private fun refreshSleep() {
        val days = LinkedHashMap<String, DietStore.SleepRecord?>()
        val cal = Calendar.getInstance()
        // Starts six days back so the seven steps below end on today's date.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val allSleep = DietStore.getAllSleepRecords()
        repeat(7) {
            val key = dayFmt.format(cal.time)
            // A record belongs to a day by its recordDate, or by the date of createdAt when
            // recordDate is null; when a day has several records, the newest one wins.
            val rec = allSleep.filter { r ->
                (r.recordDate ?: dayFmt.format(Date(r.createdAt))) == key
            }.maxByOrNull { it.createdAt }
            days[key] = rec
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // The bar label is the last two characters of the yyyy-MM-dd key, which is the day of the
        // month.
        sleepChart.submitData(days.entries.map { (k, r) -> BarChartView.Bar(k.takeLast(2), r?.hours) })
        val hours = days.values.mapNotNull { it?.hours }
        // The average counts only days that have a record, so 7, 8 and 6 hours over three of the
        // seven days give 7.0.
        val avg = if (hours.isEmpty()) 0f else hours.sum() / hours.size
        val max = hours.maxOrNull() ?: 0f
        val min = hours.minOrNull() ?: 0f
        sleepAvg.text = if (avg > 0f) getString(R.string.dash_sleep_avg_fmt, avg) else getString(R.string.dash_sleep_empty)
        // Max and min also cover only the recorded days; with no records both fall back to 0 and
        // the empty text is shown.
        sleepStats.text = if (max > 0f) {
            getString(R.string.dash_sleep_stat_fmt, max, min)
        } else getString(R.string.dash_sleep_empty)
    }

    /**
     * Compares today's total with a fixed 2000 ml goal: 1500 ml gives a 75% gauge, and anything
     * over 2000 is clamped to 100%.
     */
    private fun refreshWater() {
        val ml = WaterIntakeStore.getTodayWaterMl()
        val target = 2000
        waterProgress.text = getString(R.string.dash_water_line_fmt, ml, target)
        waterGauge.progressPercent = (ml.toFloat() / target * 100f).coerceIn(0f, 100f)
        bindWaterCups()
    }

    private fun refreshTask() {
        val daily = HealthScoreCalculator.last7DaysTaskRatios()
        val completed = HealthScoreCalculator.taskDaysDone(daily)
        taskCount.text = getString(R.string.dash_task_count_fmt, completed, 7)
        // Posting delays the resize until after layout, when the parent widths are known.
        taskSegViews.firstOrNull()?.post {
            daily.forEachIndexed { idx, pct ->
                taskSegViews.getOrNull(idx)?.let { bar ->
                    val parent = bar.parent as? View ?: return@forEachIndexed
                    // Falls back to 40 dp when the parent has not been measured yet.
                    val width = parent.width.let { if (it > 0) it else dp(40) }
                    bar.layoutParams.apply {
                        // Every bar is at least 4 dp wide, so a 0% day still shows a sliver.
                        this.width = (pct * width).toInt().coerceAtLeast(dp(4))
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // Setting the params again requests a new layout so the changed width is
                    // applied.
                    bar.layoutParams = bar.layoutParams
                }
            }
        }
    }

    /**
     * Truncates toward zero, so 4 dp at density 2.75 gives 11 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
