/*
 * Shows the tools tab. It has two risk cards with the latest fall and cognitive assessment scores,
 * four home-safety zone rows with checked counts and progress bars, a collapsible drawer of tool
 * shortcuts, and a report button. The cards, rows, tool cells and button each start an activity.
 * onViewCreated looks up views into the lateinit fields, wires the listeners, opens the drawer
 * without animation and fills in the data. refreshZones and refreshRisk read the stores again in
 * onViewCreated, onResume and when the fragment is shown, so the data reflects what the launched
 * activities saved. drawerExpanded is shared by toggleDrawer, applyDrawerState and the fade-out
 * end callback.
 */
package com.lornera.starcarehelper.ui.main

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.main.home.AbnormalEventActivity
import com.lornera.starcarehelper.ui.main.home.AppointmentActivity
import com.lornera.starcarehelper.ui.main.home.CarePlanActivity
import com.lornera.starcarehelper.ui.main.home.CognitiveAssessmentActivity
import com.lornera.starcarehelper.ui.main.home.DietWellnessActivity
import com.lornera.starcarehelper.ui.main.home.EmergencyContactActivity
import com.lornera.starcarehelper.ui.main.home.FallAssessmentActivity
import com.lornera.starcarehelper.ui.main.home.HandoverActivity
import com.lornera.starcarehelper.ui.main.home.MedicalSummaryActivity
import com.lornera.starcarehelper.ui.main.home.SleepRecordActivity
import com.lornera.starcarehelper.ui.main.home.WeeklyReportActivity
import com.lornera.starcarehelper.ui.main.schedule.ScheduleActivity
import com.lornera.starcarehelper.ui.widget.TabPageBackground
import com.lornera.starcarehelper.ui.widget.TabPromoCard
import com.lornera.starcarehelper.util.ChecklistStore
import com.lornera.starcarehelper.util.CognitiveAssessmentStore
import com.lornera.starcarehelper.util.FallAssessmentStore

/**
 * 工具 Tab
 *
 * 内容：
 *   风险评估卡片（摔倒风险 / 认知评估）
 *   工具折叠面板（默认展开）
 *   居家安全清单（4 区）
 *   异常事件上报按钮
 */
class ToolsFragment : Fragment() {

    /**
     * These view fields are only assigned in onViewCreated, so refreshRisk, refreshZones and
     * applyDrawerState must not run before it.
     */
    private lateinit var riskFallScore: TextView
    private lateinit var riskFallPill: TextView
    private lateinit var riskCogScore: TextView
    private lateinit var riskCogPill: TextView
    private lateinit var zoneCountTop: TextView
    private lateinit var drawerTitle: TextView
    private lateinit var drawerChevron: TextView
    private lateinit var drawerContent: LinearLayout

    /**
     * Starts false, but onViewCreated sets it to true before the first applyDrawerState, so the
     * drawer first appears expanded.
     */
    private var drawerExpanded = false

    /** 4 区配置：sectionId, rowId, countId, progressId, titleRes */
    private val zones = listOf(
        Zone("zone_living", R.id.tools_zone_row_living, R.id.tools_zone_row_living_count, R.id.tools_zone_row_living_progress, R.string.tools_zone_living),
        Zone("zone_bedroom", R.id.tools_zone_row_bedroom, R.id.tools_zone_row_bedroom_count, R.id.tools_zone_row_bedroom_progress, R.string.tools_zone_bedroom),
        Zone("zone_bathroom", R.id.tools_zone_row_bathroom, R.id.tools_zone_row_bathroom_count, R.id.tools_zone_row_bathroom_progress, R.string.tools_zone_bathroom),
        Zone("zone_bedside", R.id.tools_zone_row_bedside, R.id.tools_zone_row_bedside_count, R.id.tools_zone_row_bedside_progress, R.string.tools_zone_bedside),
    )

    /**
     * sectionId is the key passed both to ChecklistStore.getSectionCheckedCount and to
     * ZoneChecklistActivity. The three view ids locate the row, the count text and the progress
     * bar in this fragment's layout.
     */
    private data class Zone(
        val sectionId: String,
        val rowId: Int, val countId: Int, val progressId: Int,
        val titleRes: Int,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = inflater.inflate(R.layout.fragment_tools, container, false)
        // onViewCreated casts the returned root to FrameLayout and reads its child at index 1, so
        // the wrapper must keep that structure.
        return TabPageBackground.wrap(
            content,
            R.drawable.bg_tab_tools,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 注入记录宣传卡片
        val contentSlot = (view as FrameLayout).getChildAt(1)
            .findViewById<ViewGroup>(R.id.tab_shell_content)
        // The promo card goes into the tab_shell_content container found inside the wrapper's
        // second child, not into the fragment layout itself.
        TabPromoCard.attach(
            contentSlot,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle,
        )

        riskFallScore = view.findViewById(R.id.tools_risk_fall_score)
        riskFallPill = view.findViewById(R.id.tools_risk_fall_pill)
        riskCogScore = view.findViewById(R.id.tools_risk_cog_score)
        riskCogPill = view.findViewById(R.id.tools_risk_cog_pill)
        zoneCountTop = view.findViewById(R.id.tools_zone_count)
        drawerTitle = view.findViewById(R.id.tools_drawer_title)
        drawerChevron = view.findViewById(R.id.tools_drawer_chevron)
        drawerContent = view.findViewById(R.id.tools_drawer_content)

        // The 13 matches the number of entries in toolMap in bindDrawer, so the two must change
        // together.
        drawerTitle.text = getString(R.string.tools_drawer_title_fmt, 13)

        // The bind methods only attach click listeners, so their order here does not matter; they
        // need the views already inflated.
        bindRiskCards(view)
        bindZoneRows(view)
        bindDrawer(view)
        bindBottomActions(view)

        drawerExpanded = true
        // The non-animated path makes the content visible at full alpha with no offset, and sets
        // the chevron to the collapse label.
        applyDrawerState(animated = false)

        // The view property is non-null by this point, so every zone row is filled; onResume runs
        // the same refresh again shortly after.
        refreshZones()
        refreshRisk()
    }

    override fun onResume() {
        super.onResume()
        // Picks up checklist and assessment changes saved in the activities this fragment
        // launched, once the user comes back.
        refreshZones()
        refreshRisk()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding and showing through fragment transactions does not call onResume, so the data is
        // refreshed here when the tab becomes visible.
        if (!hidden) { refreshZones(); refreshRisk() }
    }

    private fun bindRiskCards(view: View) {
        // The fall and cognitive cards open the same activities as the tools_tool_fall and
        // tools_tool_cog drawer cells.
        view.findViewById<View>(R.id.tools_risk_fall_card).setOnClickListener {
            startActivity(Intent(requireContext(), FallAssessmentActivity::class.java))
        }
        view.findViewById<View>(R.id.tools_risk_cog_card).setOnClickListener {
            startActivity(Intent(requireContext(), CognitiveAssessmentActivity::class.java))
        }
    }

    private fun bindZoneRows(view: View) {
        zones.forEach { zone ->
            view.findViewById<View>(zone.rowId).setOnClickListener {
                // 进 4 区任务清单子页
                val intent = Intent(requireContext(), ZoneChecklistActivity::class.java).apply {
                    putExtra(ZoneChecklistActivity.EXTRA_SECTION_ID, zone.sectionId)
                    // The title is resolved to a plain string at click time, so the child activity
                    // receives text rather than a resource id.
                    putExtra(ZoneChecklistActivity.EXTRA_SECTION_TITLE, getString(zone.titleRes))
                }
                startActivity(intent)
            }
        }
    }

    private fun bindDrawer(view: View) {
        view.findViewById<View>(R.id.tools_drawer_header).setOnClickListener {
            toggleDrawer()
        }

        // 工具单元格点击
        val toolMap = mapOf(
            R.id.tools_tool_schedule to ScheduleActivity::class.java,
            R.id.tools_tool_handover to HandoverActivity::class.java,
            R.id.tools_tool_appointment to AppointmentActivity::class.java,
            R.id.tools_tool_careplan to CarePlanActivity::class.java,
            R.id.tools_tool_diet to DietWellnessActivity::class.java,
            R.id.tools_tool_sleep to SleepRecordActivity::class.java,
            R.id.tools_tool_cognitive to CognitiveAssessmentActivity::class.java,
            R.id.tools_tool_weekly to WeeklyReportActivity::class.java,
            R.id.tools_tool_summary to MedicalSummaryActivity::class.java,
            R.id.tools_tool_fall to FallAssessmentActivity::class.java,
            R.id.tools_tool_cog to CognitiveAssessmentActivity::class.java,
            R.id.tools_tool_abnormal to AbnormalEventActivity::class.java,
            R.id.tools_tool_contact to EmergencyContactActivity::class.java,
        )
        // Two keys, tools_tool_cognitive and tools_tool_cog, open CognitiveAssessmentActivity.
        // Every id here must exist in the inflated layout, otherwise setOnClickListener is called
        // on a null view.
        toolMap.forEach { (id, klass) ->
            view.findViewById<View>(id).setOnClickListener {
                startActivity(Intent(requireContext(), klass))
            }
        }
    }

    private fun bindBottomActions(view: View) {
        // Opens the same activity as the tools_tool_abnormal drawer cell.
        view.findViewById<View>(R.id.tools_event_btn).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
    }

    private fun toggleDrawer() {
        drawerExpanded = !drawerExpanded
        // Only user toggles animate; the initial state set in onViewCreated is applied instantly.
        applyDrawerState(animated = true)
    }

    /**
     * On expand, the content is made visible before fading in, so the animation can be seen. On
     * collapse, it stays visible until the fade-out ends; the doOnEnd check keeps a quick
     * re-expand from being hidden by an earlier fade-out.
     */
    private fun applyDrawerState(animated: Boolean) {
        if (drawerExpanded) {
            drawerContent.visibility = View.VISIBLE
            if (animated) {
                drawerContent.alpha = 0f
                // translationY is in pixels, so the content starts 20 px above its resting place
                // and fully transparent.
                drawerContent.translationY = -20f
                ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 200
                    addUpdateListener { anim ->
                        val v = anim.animatedValue as Float
                        drawerContent.alpha = v
                        // Offset follows alpha: at v = 0 it is -20, at v = 0.5 it is -10, and at v
                        // = 1 the content is back at 0.
                        drawerContent.translationY = -20f * (1 - v)
                    }
                }.start()
            } else {
                drawerContent.alpha = 1f
                drawerContent.translationY = 0f
            }
        } else {
            if (animated) {
                // Runs from 1 to 0, so the content slides back up to -20 while it fades out.
                ValueAnimator.ofFloat(1f, 0f).apply {
                    duration = 200
                    addUpdateListener { anim ->
                        val v = anim.animatedValue as Float
                        drawerContent.alpha = v
                        drawerContent.translationY = -20f * (1 - v)
                    }
                    // Hidden once the fade-out has run, unless the drawer was expanded meanwhile.
                    doOnEnd { if (!drawerExpanded) drawerContent.visibility = View.GONE }
                }.start()
            } else {
                // Hides at once and leaves alpha and translation as they were; the next expand
                // resets them.
                drawerContent.visibility = View.GONE
            }
        }
        // The label switches as soon as the state flips, before any animation finishes.
        drawerChevron.text = getString(
            if (drawerExpanded) R.string.tools_drawer_collapse else R.string.tools_drawer_expand
        )
    }

    /**
     * 刷新风险子卡片（摔倒风险 + 认知等级双卡片，各自独立显示）
     */
    private fun refreshRisk() {
        // ===== 摔倒风险卡片 =====
        val fall = FallAssessmentStore.getLatestAssessment()
        // A null result means no stored assessment; the card then shows "--" and a not-assessed
        // pill in the low-risk colours.
        if (fall != null) {
            riskFallScore.text = "${fall.totalScore}/10"
            // Matched by exact string, so any riskLevel other than the two listed, including
            // unexpected values, is shown as low risk.
            val riskRes = when (fall.riskLevel) {
                "高危" -> R.string.tools_risk_high
                "中危" -> R.string.tools_risk_mid
                else -> R.string.tools_risk_low
            }
            applyRiskPill(riskFallPill, riskRes)
        } else {
            riskFallScore.text = "--"
            riskFallPill.text = getString(R.string.tools_risk_not_assessed)
            riskFallPill.setBackgroundResource(R.drawable.bg_risk_pill_low)
            riskFallPill.setTextColor(needColor(R.color.primary))
        }

        // ===== 认知等级卡片 =====
        val cog = CognitiveAssessmentStore.getLatestAssessment()
        if (cog != null) {
            // Scores use the same thresholds for level and colour. For example, 4 gives the mild
            // level in the warning colour, 6 or more gives the obvious level in the error colour,
            // and anything below 3 gives good in the primary colour.
            riskCogScore.text = "${cog.totalScore}/8"
            val levelRes = when {
                cog.totalScore >= 6 -> R.string.cognitive_level_obvious
                cog.totalScore in 3..5 -> R.string.cognitive_level_mild
                else -> R.string.cognitive_level_good
            }
            val riskRes = when {
                cog.totalScore >= 6 -> R.string.tools_risk_high
                cog.totalScore in 3..5 -> R.string.tools_risk_mid
                else -> R.string.tools_risk_low
            }
            // Must run before the next line: applyRiskPill writes the risk label, which is then
            // replaced by the level text.
            applyRiskPill(riskCogPill, riskRes)
            // The pill keeps the risk colour but names the cognitive level.
            riskCogPill.text = getString(levelRes)
        } else {
            riskCogScore.text = "--"
            riskCogPill.text = getString(R.string.tools_risk_not_assessed)
            riskCogPill.setBackgroundResource(R.drawable.bg_risk_pill_low)
            riskCogPill.setTextColor(needColor(R.color.primary))
        }
    }

    /** 给单个 Pill 应用风险色 + 文字 */
    private fun applyRiskPill(pill: TextView, riskLabelRes: Int) {
        // Styling is chosen by comparing string resource ids. Any other id gets the low-risk
        // styling, but its own text is still shown.
        when (riskLabelRes) {
            R.string.tools_risk_low -> {
                pill.setBackgroundResource(R.drawable.bg_risk_pill_low)
                pill.setTextColor(needColor(R.color.primary))
            }
            R.string.tools_risk_mid -> {
                pill.setBackgroundResource(R.drawable.bg_risk_pill_mid)
                pill.setTextColor(needColor(R.color.warning))
            }
            R.string.tools_risk_high -> {
                pill.setBackgroundResource(R.drawable.bg_risk_pill_high)
                pill.setTextColor(needColor(R.color.error))
            }
            else -> {
                pill.setBackgroundResource(R.drawable.bg_risk_pill_low)
                pill.setTextColor(needColor(R.color.primary))
            }
        }
        pill.text = getString(riskLabelRes)
    }

    /** 刷新每区的个数文本与进度条，以及顶部总数 */
    private fun refreshZones() {
        // The full checklist size is the denominator for every zone. With 20 item ids and 5
        // checked in a zone, that row reads 5 of 20 and its bar shows 25.
        val total = ChecklistStore.ITEM_IDS.size
        var totalChecked = 0
        var totalAll = 0
        zones.forEach { zone ->
            val checked = ChecklistStore.getSectionCheckedCount(zone.sectionId)
            // If the fragment has no view, that zone is skipped and adds nothing to the totals,
            // but zoneCountTop below is still written.
            val root = view ?: return@forEach
            root.findViewById<TextView>(zone.countId).text =
                getString(R.string.tools_zone_count_fmt, checked, total)
            root.findViewById<ProgressBar>(zone.progressId).progress =
                if (total > 0) checked * 100 / total else 0
            totalChecked += checked
            totalAll += total
        }
        // The top total adds up all four zones. With 20 items and every zone counted, totalAll is
        // 80.
        zoneCountTop.text = getString(R.string.tools_zone_count_fmt, totalChecked, totalAll)
    }

    /**
     * requireContext throws if the fragment is not attached, so this is only valid while it is
     * added to an activity.
     */
    private fun needColor(resId: Int): Int = ContextCompat.getColor(requireContext(), resId)
}
