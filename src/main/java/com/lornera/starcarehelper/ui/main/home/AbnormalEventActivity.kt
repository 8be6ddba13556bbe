package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.AbnormalEventStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 异常事件记录：类型 + 状态 + 经过描述（必填）+ 后续处理，保存到 AbnormalEventStore。
 * Type and status are stored as their chip labels; the count and the newest events show below.
 */
class AbnormalEventActivity : AppCompatActivity() {

    private lateinit var etDesc: EditText
    private lateinit var etFollowup: EditText
    private lateinit var tvStats: TextView
    private lateinit var recentContainer: LinearLayout

    private val typeChips = mutableListOf<TextView>()
    private val statusChips = mutableListOf<TextView>()
    /** "其他" and "需关注" are preselected, so a save always has a type and a status. */
    private var selectedType = 5
    private var selectedStatus = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_abnormal_event)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        etDesc = findViewById(R.id.et_desc)
        etFollowup = findViewById(R.id.et_followup)
        tvStats = findViewById(R.id.tv_stats)
        recentContainer = findViewById(R.id.ll_recent_container)

        bindChips(typeChips, listOf(
            R.id.abnormal_chip_choking, R.id.abnormal_chip_fall, R.id.abnormal_chip_wandering,
            R.id.abnormal_chip_drug, R.id.abnormal_chip_emotion, R.id.abnormal_chip_other
        )) { selectedType = it }
        bindChips(statusChips, listOf(
            R.id.abnormal_status_attention, R.id.abnormal_status_follow, R.id.abnormal_status_done
        )) { selectedStatus = it }
        syncChips()

        findViewById<View>(R.id.btn_save).setOnClickListener { onSave() }
    }

    override fun onResume() {
        super.onResume()
        renderRecent()
    }

    private fun bindChips(chips: MutableList<TextView>, ids: List<Int>, onPick: (Int) -> Unit) {
        ids.forEachIndexed { i, id ->
            val chip = findViewById<TextView>(id)
            chips.add(chip)
            chip.setOnClickListener {
                onPick(i)
                syncChips()
            }
        }
    }

    private fun syncChips() {
        typeChips.forEachIndexed { i, c -> c.isSelected = i == selectedType }
        statusChips.forEachIndexed { i, c -> c.isSelected = i == selectedStatus }
    }

    private fun onSave() {
        val desc = etDesc.text.toString().trim()
        if (desc.isEmpty()) {
            Toast.makeText(this, R.string.abnormal_toast_desc_required, Toast.LENGTH_SHORT).show()
            return
        }
        AbnormalEventStore.add(AbnormalEventStore.AbnormalEvent(
            type = typeChips[selectedType].text.toString(),
            status = statusChips[selectedStatus].text.toString(),
            desc = desc,
            followup = etFollowup.text.toString().trim()
        ))
        Toast.makeText(this, R.string.abnormal_toast_saved, Toast.LENGTH_SHORT).show()
        etDesc.text.clear()
        etFollowup.text.clear()
        renderRecent()
    }

    /** The total count, then the newest five events as cards. */
    private fun renderRecent() {
        tvStats.text = getString(R.string.abnormal_stats, AbnormalEventStore.getCount())
        recentContainer.removeAllViews()
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        AbnormalEventStore.getAllRecords().take(5).forEach { e ->
            val tv = TextView(this).apply {
                val head = "${fmt.format(Date(e.createdAt))}  ${e.type} · ${e.status}"
                text = if (e.followup.isBlank()) "$head\n${e.desc}" else "$head\n${e.desc}\n${e.followup}"
                setTextColor(ContextCompat.getColor(this@AbnormalEventActivity, R.color.text_primary))
                textSize = 14f
                setBackgroundResource(R.drawable.bg_card)
                val pad = dp(12)
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(10) }
            }
            recentContainer.addView(tv)
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
