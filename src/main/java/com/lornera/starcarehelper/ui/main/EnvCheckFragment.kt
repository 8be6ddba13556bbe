/*
 * Builds one card per checklist section in code, with a title, a count line, one row per item and
 * a link that opens ZoneChecklistActivity for that section. It keeps no references to these views;
 * it tags them instead, and refreshAll finds them by tag to re-read ChecklistStore and update the
 * counts, the checkboxes and the overall progress. refreshAll runs after building, after each
 * toggle, in onResume and when the fragment is shown again. On first creation a ToolsFragment is
 * also attached as a child through ChildFragmentHost.
 */
package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.ChecklistStore

/**
 * 居家环境安全评估页：按区域列出检查项卡片，并在容器中嵌入 ToolsFragment。
 *
 * 首次创建时在 onViewCreated 里通过 ChildFragmentHost 把 ToolsFragment 挂到容器。
 */
class EnvCheckFragment : Fragment() {

    private lateinit var sectionsRoot: LinearLayout
    private lateinit var progressTv: TextView
    /**
     * This is created on first use. ChildFragmentHost.show returns without doing anything when
     * this fragment has no view or the view lacks env_check_child_container, so show must only be
     * called once the view exists, as onViewCreated does.
     */
    private val childHost: ChildFragmentHost by lazy {
        ChildFragmentHost(this, R.id.env_check_child_container)
    }

    /**
     * buildSections skips any id in SECTION_IDS that has no entry here, so that section gets no
     * card. refreshAll still adds its items to the overall total.
     */
    private val zoneTitles: Map<String, Int> = mapOf(
        "zone_living" to R.string.tools_zone_living,
        "zone_bedroom" to R.string.tools_zone_bedroom,
        "zone_bathroom" to R.string.tools_zone_bathroom,
        "zone_bedside" to R.string.tools_zone_bedside,
        "zone_kitchen" to R.string.tools_zone_kitchen
    )

    companion object {
        private const val TAG_EMBED_TOOLS = "env_embed_tools"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_env_check, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sectionsRoot = view.findViewById(R.id.env_check_sections)
        progressTv = view.findViewById(R.id.env_check_progress)

        buildSections()

        // 重建时 FragmentManager 已自动恢复 TAG_EMBED_TOOLS 实例与隐藏状态
        // 首次创建插入默认 child
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the FragmentManager restores the
            // child, and adding it again would give two instances under the same tag.
            childHost.show(TAG_EMBED_TOOLS) { ToolsFragment() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Recomputes the row checkboxes, counts and overall progress from ChecklistStore, for
        // example after returning from ZoneChecklistActivity.
        refreshAll()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show transactions do not pause or resume this fragment. Without this refresh,
        // changes made to the store while it was hidden would stay invisible.
        if (!hidden) refreshAll()
    }

    private fun buildSections() {
        // This clears earlier cards first. findViewWithTag returns the first match, so leftover
        // duplicates would hide the new views from refreshAll.
        sectionsRoot.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        // Converts dp to pixels. For example, at density 2.0 this is 32 px, and gap12 is 24 px.
        val dp16 = (16 * resources.displayMetrics.density).toInt()
        val gap12 = (12 * resources.displayMetrics.density).toInt()

        ChecklistStore.SECTION_IDS.forEach { sid ->
            val titleRes = zoneTitles[sid] ?: return@forEach
            val card = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp16, dp16, dp16, dp16)
            }

            val title = TextView(requireContext()).apply {
                text = getString(titleRes)
                setTextColor(requireContext().getColor(R.color.text_primary))
                textSize = 16f
                paint.isFakeBoldText = true
            }
            card.addView(title)

            val count = TextView(requireContext()).apply {
                tag = "count_$sid"
                setTextColor(requireContext().getColor(R.color.text_secondary))
                textSize = 13f
            }
            card.addView(count)

            ChecklistStore.ITEM_IDS.forEach { rid ->
                val textRes = when (ChecklistStore.ITEM_IDS.indexOf(rid)) {
                    0 -> R.string.zone_item_1
                    1 -> R.string.zone_item_2
                    2 -> R.string.zone_item_3
                    else -> R.string.zone_item_4
                }
                val row = inflater.inflate(R.layout.item_guidelines_section_row, card, false)
                val checkbox = row.findViewById<View>(R.id.zc_item_checkbox)
                val tv = row.findViewById<TextView>(R.id.zc_item_text)
                tv.text = getString(textRes)
                // The checkbox uses the selected state to mean checked. refreshAll sets it again
                // through this tag.
                checkbox.tag = "check_${sid}_$rid"
                checkbox.isSelected = ChecklistStore.isChecked(sid, rid)
                row.setOnClickListener {
                    // toggleChecked returns the new state. refreshAll then updates the section
                    // count and the overall progress, which this row cannot do by itself.
                    val v = ChecklistStore.toggleChecked(sid, rid)
                    checkbox.isSelected = v
                    refreshAll()
                }
                card.addView(row)
            }

            val detail = TextView(requireContext()).apply {
                text = getString(R.string.env_check_zone_detail)
                setTextColor(requireContext().getColor(R.color.primary))
                textSize = 14f
                setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, 0)
                setOnClickListener {
                    val intent = Intent(requireContext(), ZoneChecklistActivity::class.java)
                    // The section id and its resolved title go to the activity, which edits the
                    // same store. onResume then picks up its changes.
                    intent.putExtra(ZoneChecklistActivity.EXTRA_SECTION_ID, sid)
                    intent.putExtra(ZoneChecklistActivity.EXTRA_SECTION_TITLE, getString(titleRes))
                    startActivity(intent)
                }
            }
            card.addView(detail)

            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = gap12 }
            sectionsRoot.addView(card, lp)
        }
        refreshAll()
    }

    private fun refreshAll() {
        var total = 0
        var done = 0
        // Every section uses the full item count as its denominator. For example, with 5 section
        // ids and 4 item ids the total is 20, and 3 plus 2 checked items shows 5 of 20.
        val perSection = ChecklistStore.ITEM_IDS.size
        ChecklistStore.SECTION_IDS.forEach { sid ->
            val ct = ChecklistStore.getSectionCheckedCount(sid)
            // The safe call skips sections that have no card. Their checked count is still added
            // to done.
            sectionsRoot.findViewWithTag<TextView>("count_$sid")?.text =
                getString(R.string.tools_zone_count_fmt, ct, perSection)
            ChecklistStore.ITEM_IDS.forEach { rid ->
                sectionsRoot.findViewWithTag<View>("check_${sid}_$rid")?.isSelected =
                    ChecklistStore.isChecked(sid, rid)
            }
            total += perSection
            done += ct
        }
        progressTv.text = getString(R.string.env_check_progress_fmt, done, total)
    }
}
