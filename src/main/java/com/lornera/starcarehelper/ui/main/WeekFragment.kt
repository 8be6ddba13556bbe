/*
 * Shows a row of seven day chips ending today, a summary for the selected day, and an embedded
 * ToolsFragment below them. The summary covers medicine check-ins, vitals, diet, sleep and
 * handover records. onViewCreated binds the summary views, builds the chips and fills the summary,
 * and onResume and becoming visible again refresh it. The shared state is selectedDate, a
 * yyyy-MM-dd string: chip clicks set it, updateChipSelection highlights the chip whose tag equals
 * it, and refreshSummary counts records whose formatted createdAt equals it.
 */
package com.lornera.starcarehelper.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.DietStore
import com.lornera.starcarehelper.util.HandoverStore
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.VitalsStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 底部「周」：周视图为主（日期快捷 + 该日摘要）；下方为与「工具」相同的入口列表。
 */
class WeekFragment : Fragment() {

    private lateinit var dayRow: LinearLayout
    private lateinit var summaryDate: TextView
    private lateinit var summaryMed: TextView
    private lateinit var summaryVitals: TextView
    private lateinit var summaryCare: TextView

    /**
     * Chip tags, selectedDate and every record comparison use this format, so matching depends on
     * plain string equality in one shared pattern.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val labelFormat = SimpleDateFormat("M月d日", Locale.CHINA)

    /**
     * Starts as today, which is also the last chip built, so the newest chip is highlighted on
     * first display.
     */
    private var selectedDate: String = dateFormat.format(Date())
    private val weekDates = mutableListOf<String>()

    private val childHost by lazy {
        ChildFragmentHost(this, R.id.week_child_container)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_week, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dayRow = view.findViewById(R.id.week_day_row)
        summaryDate = view.findViewById(R.id.week_summary_date)
        summaryMed = view.findViewById(R.id.week_summary_med)
        summaryVitals = view.findViewById(R.id.week_summary_vitals)
        summaryCare = view.findViewById(R.id.week_summary_care)

        buildWeekChips()
        refreshSummary()

        // On recreation the child FragmentManager restores embedded fragments itself, so the tools
        // child is only shown on first creation.
        if (savedInstanceState == null) {
            childHost.show(TAG_EMBED_TOOLS) { ToolsFragment() }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshSummary()
    }

    /**
     * Showing or hiding through fragment transactions does not call onResume, so the summary is
     * refreshed here when the tab becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshSummary()
    }

    private fun buildWeekChips() {
        weekDates.clear()
        dayRow.removeAllViews()
        val cal = Calendar.getInstance()
        // Stepping back six days and then forward one day per pass makes the chips cover today
        // minus six through today. For example, on a Wednesday they run from Thursday to
        // Wednesday.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        for (i in 0 until 7) {
            val d = dateFormat.format(cal.time)
            weekDates.add(d)
            val tv = TextView(requireContext())
            // The tag carries the date string that updateChipSelection compares against
            // selectedDate.
            tv.tag = d
            val wdayRes = weekdayRes(cal.get(Calendar.DAY_OF_WEEK))
            // The chip label has two lines: the localized weekday name, then the day of the month.
            tv.text = "${getString(wdayRes)}\n${SimpleDateFormat("d", Locale.getDefault()).format(cal.time)}"
            tv.gravity = Gravity.CENTER
            tv.textSize = 12f
            tv.setPadding(dp(12), dp(8), dp(12), dp(8))
            tv.setBackgroundResource(R.drawable.bg_chip_outline)
            tv.setOnClickListener {
                // d is a fresh val on each pass, so each chip's listener keeps its own date.
                selectedDate = d
                updateChipSelection()
                refreshSummary()
            }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lp.marginEnd = dp(8)
            dayRow.addView(tv, lp)
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        updateChipSelection()
    }

    private fun updateChipSelection() {
        for (i in 0 until dayRow.childCount) {
            val v = dayRow.getChildAt(i) as TextView
            // tag is Any?, and == calls equals, so this compares the string contents.
            val on = v.tag == selectedDate
            v.isSelected = on
            v.setTextColor(ContextCompat.getColor(requireContext(), if (on) R.color.primary else R.color.text_secondary))
        }
    }

    private fun refreshSummary() {
        val cal = Calendar.getInstance()
        try {
            // If parse throws or returns null, the code falls back to today, so the header always
            // shows a date.
            cal.time = dateFormat.parse(selectedDate) ?: Date()
        } catch (_: Exception) {
            cal.time = Date()
        }
        summaryDate.text = getString(R.string.week_summary_date_fmt, labelFormat.format(cal.time))

        val done = countMedCheckinsForDate(selectedDate)
        // The total always comes from the store's count for today, whatever date is selected.
        val total = MedicineStore.getTodayTotalCount()
        summaryMed.text = getString(R.string.week_summary_med_fmt, done, total)

        // createdAt is formatted in the default time zone, and each refresh scans the full record
        // list.
        val vitalsCount = VitalsStore.getAllVitals().count {
            dateFormat.format(Date(it.createdAt)) == selectedDate
        }
        summaryVitals.text = getString(R.string.week_summary_vitals_fmt, vitalsCount)

        val dietCount = DietStore.getAllDietRecords().count { dateFormat.format(Date(it.createdAt)) == selectedDate }
        val sleepCount = DietStore.getAllSleepRecords().count { dateFormat.format(Date(it.createdAt)) == selectedDate }
        val handoverCount = HandoverStore.getAllRecords().count { dateFormat.format(Date(it.createdAt)) == selectedDate }
        summaryCare.text = getString(R.string.week_summary_care_fmt, dietCount, sleepCount, handoverCount)
    }

    /** 某日已打卡数量：当天用今日统计，其余日期按药品各时段逐项统计 */
    private fun countMedCheckinsForDate(date: String): Int {
        // For today the store's own count is used. For any other day every medicine's periods are
        // checked one by one, so 2 medicines with 3 periods each give at most 6.
        if (date == dateFormat.format(Date())) return MedicineStore.getTodayCheckedCount()
        var n = 0
        val list = MedicineStore.getMedicineList()
        if (list.isEmpty()) return 0
        for (m in list) {
            for (p in m.periods()) {
                if (MedicineStore.isDatePeriodChecked(m.id, date, p)) n++
            }
        }
        return n
    }

    @StringRes
    private fun weekdayRes(dayOfWeek: Int): Int {
        return when (dayOfWeek) {
            Calendar.MONDAY -> R.string.weekday_1
            Calendar.TUESDAY -> R.string.weekday_2
            Calendar.WEDNESDAY -> R.string.weekday_3
            Calendar.THURSDAY -> R.string.weekday_4
            Calendar.FRIDAY -> R.string.weekday_5
            Calendar.SATURDAY -> R.string.weekday_6
            else -> R.string.weekday_7
        }
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 12 at density 2.75 gives 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG_EMBED_TOOLS = "week_embed_tools"
    }
}
