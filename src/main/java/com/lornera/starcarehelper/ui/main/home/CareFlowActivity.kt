/*
 * Shows today's care checklists as four expandable cards plus a hero card with the overall
 * completion rate. onCreate binds the hero views, then setupCards fills each card layout from
 * flowDefs, pairing them by index with cardRootIds. Every row click writes to CareFlowStore first
 * and then redraws that card's and the hero's progress from the store, so the store is the only
 * source of counts. At most one card body stays open, tracked in expandedFlowId. The
 * abnormal-event button label is recounted from AbnormalEventStore on every resume, so it picks up
 * events added in AbnormalEventActivity.
 */
package com.lornera.starcarehelper.ui.main.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.AbnormalEventStore
import com.lornera.starcarehelper.util.CareFlowStore

/**
 * 护理流程 SOP Activity
 * - Hero 进度卡：今日完成度
 * - 4 张卡片：晨间/服药/睡前/来访，同一时间只展开一张
 * - 每张卡内含 checklist + 备注 + 保存按钮
 * - 底部"记录异常事件"入口
 */
class CareFlowActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before refreshHeroProgress first runs; as lateinit fields, reading them
     * any earlier throws.
     */
    private lateinit var tvHeroPercent: TextView
    private lateinit var tvHeroCount: TextView
    private lateinit var progressHero: ProgressBar

    /**
     * Id of the card whose body is open, or null when all are collapsed. It is a plain field with
     * no saved-state handling, so it starts null on each new instance, which is when setupCards
     * runs.
     */
    private var expandedFlowId: String? = null

    /**
     * Static description of one flow. A position in itemResList is the item index stored in
     * checkedIndices, so reordering the list changes which saved checks land on which label.
     */
    private data class FlowDef(
        val flowId: String,
        val titleRes: Int,
        val subtitleRes: Int,
        val iconRes: Int,
        val iconBgRes: Int,
        val itemResList: List<Int>
    )

    /**
     * Order must match cardRootIds, because setupCards and collapseAllCardsExcept pair the two by
     * index. The lists hold 6 + 5 + 5 + 5 = 21 check items in total, which is the hero
     * denominator.
     */
    private val flowDefs: List<FlowDef> by lazy { listOf(
        FlowDef(
            flowId = CareFlowStore.FlowKey.MORNING,
            titleRes = R.string.care_flow_morning_title,
            subtitleRes = R.string.care_flow_morning_subtitle,
            iconRes = R.drawable.ic_quick_daily_round,
            iconBgRes = R.drawable.bg_quick_action_daily_round,
            itemResList = listOf(
                R.string.care_flow_morning_item_1,
                R.string.care_flow_morning_item_2,
                R.string.care_flow_morning_item_3,
                R.string.care_flow_morning_item_4,
                R.string.care_flow_morning_item_5,
                R.string.care_flow_morning_item_6
            )
        ),
        FlowDef(
            flowId = CareFlowStore.FlowKey.MEDICATION,
            titleRes = R.string.care_flow_medication_title,
            subtitleRes = R.string.care_flow_medication_subtitle,
            iconRes = R.drawable.ic_quick_medication,
            iconBgRes = R.drawable.bg_quick_action_medication,
            itemResList = listOf(
                R.string.care_flow_medication_item_1,
                R.string.care_flow_medication_item_2,
                R.string.care_flow_medication_item_3,
                R.string.care_flow_medication_item_4,
                R.string.care_flow_medication_item_5
            )
        ),
        FlowDef(
            flowId = CareFlowStore.FlowKey.NIGHT,
            titleRes = R.string.care_flow_night_title,
            subtitleRes = R.string.care_flow_night_subtitle,
            iconRes = R.drawable.ic_icon_moon,
            iconBgRes = R.drawable.bg_mine_icon_purple,
            itemResList = listOf(
                R.string.care_flow_night_item_1,
                R.string.care_flow_night_item_2,
                R.string.care_flow_night_item_3,
                R.string.care_flow_night_item_4,
                R.string.care_flow_night_item_5
            )
        ),
        FlowDef(
            flowId = CareFlowStore.FlowKey.VISIT,
            titleRes = R.string.care_flow_visit_title,
            subtitleRes = R.string.care_flow_visit_subtitle,
            iconRes = R.drawable.ic_mine_appointment,
            iconBgRes = R.drawable.bg_mine_icon_blue,
            itemResList = listOf(
                R.string.care_flow_visit_item_1,
                R.string.care_flow_visit_item_2,
                R.string.care_flow_visit_item_3,
                R.string.care_flow_visit_item_4,
                R.string.care_flow_visit_item_5
            )
        )
    ) }

    /**
     * Must have at least as many entries as flowDefs, or the index lookup in setupCards throws.
     */
    private val cardRootIds: IntArray = intArrayOf(
        R.id.flow_morning,
        R.id.flow_medication,
        R.id.flow_night,
        R.id.flow_visit
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_flow)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        tvHeroPercent = findViewById(R.id.tv_hero_percent)
        tvHeroCount = findViewById(R.id.tv_hero_count)
        progressHero = findViewById(R.id.progress_hero)

        // setupCards runs before the hero refresh, and both run after the hero views are bound.
        setupCards()
        refreshHeroProgress()
        setupAbnormalButton()
        updateAbnormalButtonLabel()
    }

    private fun setupCards() {
        val inflater = LayoutInflater.from(this)
        flowDefs.forEachIndexed { idx, def ->
            val card = findViewById<View>(cardRootIds[idx]) ?: return@forEachIndexed
            val header = card.findViewById<View>(R.id.ll_header)
            val tvTitle = card.findViewById<TextView>(R.id.tv_title)
            val tvSubtitle = card.findViewById<TextView>(R.id.tv_time_slot)
            val tvProgress = card.findViewById<TextView>(R.id.tv_progress)
            val progressBar = card.findViewById<ProgressBar>(R.id.progress_flow)
            val ivExpand = card.findViewById<ImageView>(R.id.iv_expand)
            val body = card.findViewById<View>(R.id.ll_body)
            val container = card.findViewById<LinearLayout>(R.id.ll_checklist_container)
            val etNote = card.findViewById<EditText>(R.id.et_note)
            val btnSave = card.findViewById<View>(R.id.btn_save_note)
            val flIconBg = card.findViewById<FrameLayout>(R.id.fl_icon_bg)
            val ivIcon = card.findViewById<ImageView>(R.id.iv_icon)

            tvTitle.text = getString(def.titleRes)
            tvSubtitle.text = getString(def.subtitleRes)
            flIconBg.setBackgroundResource(def.iconBgRes)
            ivIcon.setImageResource(def.iconRes)

            // This snapshot is used only for the first render; the click handlers below read the
            // store again, because the snapshot goes stale after the first toggle.
            val state = CareFlowStore.getTodayState(def.flowId)
            // checklist
            container.removeAllViews()
            def.itemResList.forEachIndexed { itemIdx, itemRes ->
                val itemView = inflater.inflate(R.layout.item_care_flow_check, container, false)
                val iv = itemView.findViewById<ImageView>(R.id.iv_check)
                val tv = itemView.findViewById<TextView>(R.id.tv_check_label)
                tv.text = getString(itemRes)
                val checked = state.checkedIndices.contains(itemIdx)
                applyCheckVisual(iv, tv, checked)
                itemView.setOnClickListener {
                    // The new value is derived from the store rather than the row's drawable, so
                    // the row and the store cannot drift apart.
                    val nowChecked = !CareFlowStore.getTodayState(def.flowId).checkedIndices.contains(itemIdx)
                    CareFlowStore.toggleCheck(def.flowId, itemIdx, nowChecked)
                    // Re-read after the write, so the row shows what the store actually holds.
                    val newChecked = CareFlowStore.getTodayState(def.flowId).checkedIndices.contains(itemIdx)
                    applyCheckVisual(iv, tv, newChecked)
                    updateCardProgress(def, tvProgress, progressBar)
                    refreshHeroProgress()
                }
                container.addView(itemView)
            }

            // 备注
            etNote.setText(state.note)

            // 默认全收起（不自动恢复上次展开状态，每次进页面都从收起起步）
            body.visibility = View.GONE
            // Collapsed is the reset state; the rotation of 90 for open matches toggleCard.
            ivExpand.rotation = 0f
            // 如果当前卡是 expandedFlowId，默认展开
            if (expandedFlowId == def.flowId) {
                body.visibility = View.VISIBLE
                ivExpand.rotation = 90f
            }

            // The header and the arrow share one listener, so tapping either toggles the same way.
            val toggleListener = View.OnClickListener { toggleCard(def, body, ivExpand, tvProgress, progressBar) }
            header.setOnClickListener(toggleListener)
            ivExpand.setOnClickListener(toggleListener)

            // 保存备注
            btnSave.setOnClickListener {
                // Surrounding whitespace is trimmed, so a blank field saves an empty note.
                CareFlowStore.saveNote(def.flowId, etNote.text.toString().trim())
                Toast.makeText(this, R.string.care_flow_note_saved, Toast.LENGTH_SHORT).show()
            }

            // Sets the initial "done/total" text and bar from the store.
            updateCardProgress(def, tvProgress, progressBar)
        }
    }

    /**
     * Checked rows get the filled icon, tertiary color and strikethrough; unchecked rows get all
     * three reversed.
     */
    private fun applyCheckVisual(iv: ImageView, tv: TextView, checked: Boolean) {
        iv.setImageResource(if (checked) R.drawable.ic_check_circle_on else R.drawable.ic_check_circle_off)
        tv.setTextColor(
            ContextCompat.getColor(
                this,
                if (checked) R.color.text_tertiary else R.color.text_primary
            )
        )
        tv.paint.isStrikeThruText = checked
    }

    private fun toggleCard(
        def: FlowDef,
        body: View,
        ivExpand: ImageView,
        tvProgress: TextView,
        progressBar: ProgressBar
    ) {
        // Collapsing clears expandedFlowId only when this card is the one recorded, so a stale id
        // for another card is left alone.
        if (body.visibility == View.VISIBLE) {
            body.visibility = View.GONE
            ivExpand.rotation = 0f
            if (expandedFlowId == def.flowId) expandedFlowId = null
            return
        }
        // 展开当前卡前先收起其他所有卡
        collapseAllCardsExcept(def.flowId)
        body.visibility = View.VISIBLE
        ivExpand.rotation = 90f
        expandedFlowId = def.flowId
        // Progress is redrawn on expand, so the text matches the store even if it changed while
        // the card was closed.
        updateCardProgress(def, tvProgress, progressBar)
    }

    /**
     * 收起除 flowId 之外的所有卡
     * @param flowId 保留展开的卡，其他卡都收起
     */
    private fun collapseAllCardsExcept(flowId: String) {
        // Views are looked up by id on each call rather than cached, so this depends on each card
        // root holding ll_body and iv_expand.
        flowDefs.forEachIndexed { idx, def ->
            if (def.flowId == flowId) return@forEachIndexed
            val card = findViewById<View>(cardRootIds[idx]) ?: return@forEachIndexed
            card.findViewById<View>(R.id.ll_body)?.visibility = View.GONE
            card.findViewById<ImageView>(R.id.iv_expand)?.rotation = 0f
        }
    }

    private fun updateCardProgress(def: FlowDef, tvProgress: TextView, progressBar: ProgressBar) {
        val done = CareFlowStore.getTodayCheckedCount(def.flowId)
        val total = def.itemResList.size
        tvProgress.text = getString(R.string.care_flow_progress_fmt, done, total)
        // Integer division truncates; for example, 2 of 6 done gives 200 / 6 = 33. An empty list
        // shows 0 instead of dividing by zero.
        progressBar.progress = if (total > 0) (done * 100 / total) else 0
    }

    private fun refreshHeroProgress() {
        // Recomputed in full from the store on each call; for example, 7 of 21 done gives 700 / 21
        // = 33 percent.
        val totalChecks = flowDefs.sumOf { it.itemResList.size }
        val doneChecks = flowDefs.sumOf { CareFlowStore.getTodayCheckedCount(it.flowId) }
        val percent = if (totalChecks > 0) doneChecks * 100 / totalChecks else 0
        tvHeroPercent.text = getString(R.string.care_flow_hero_percent_fmt, percent)
        tvHeroCount.text = getString(R.string.care_flow_hero_count_fmt, doneChecks, totalChecks)
        progressHero.progress = percent
    }

    private fun setupAbnormalButton() {
        findViewById<View>(R.id.btn_care_flow_abnormal).setOnClickListener {
            startActivity(Intent(this, AbnormalEventActivity::class.java))
        }
    }

    private fun updateAbnormalButtonLabel() {
        val btn = findViewById<MaterialButton>(R.id.btn_care_flow_abnormal)
        val n = AbnormalEventStore.getCount()
        // A positive count uses the format string with n; zero uses the empty-state label.
        btn.text = if (n > 0) getString(R.string.care_flow_abnormal_btn_fmt, n)
                   else getString(R.string.care_flow_abnormal_btn_empty)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate on first launch too, so the label is computed twice then, and again
        // on return from AbnormalEventActivity.
        updateAbnormalButtonLabel()
    }
}
