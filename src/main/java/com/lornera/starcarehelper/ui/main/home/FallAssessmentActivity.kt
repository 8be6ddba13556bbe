package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.FallAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 跌倒风险评估：10 项勾选，勾选数即得分，等级由 FallAssessmentStore.computeRiskLevel 给出。
 */
class FallAssessmentActivity : AppCompatActivity() {

    /** Question id -> its row's checkbox. */
    private val boxes = linkedMapOf<Int, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fall_assessment)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        val container = findViewById<LinearLayout>(R.id.ll_questions_container)
        FallAssessmentStore.QUESTIONS.forEach { q ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_fall_question, container, false)
            val cb = row.findViewById<CheckBox>(R.id.checkbox)
            row.findViewById<TextView>(R.id.tv_q_title).setText(q.titleRes)
            row.setOnClickListener { cb.isChecked = !cb.isChecked }
            boxes[q.id] = cb
            container.addView(row)
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener { submit() }
        showResult(FallAssessmentStore.getLatestAssessment())
    }

    private fun submit() {
        val checked = boxes.filterValues { it.isChecked }.keys
        val assessment = FallAssessmentStore.FallAssessment(
            checkedIds = checked,
            totalScore = checked.size,
            riskLevel = FallAssessmentStore.computeRiskLevel(checked.size)
        )
        FallAssessmentStore.saveAssessment(assessment)
        Toast.makeText(this, R.string.fall_toast_submitted, Toast.LENGTH_SHORT).show()
        showResult(assessment)
    }

    private fun showResult(a: FallAssessmentStore.FallAssessment?) {
        val card = findViewById<View>(R.id.card_saved_result)
        if (a == null) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_saved_score).text = getString(R.string.fall_saved_card_score, a.totalScore)
        findViewById<TextView>(R.id.tv_saved_level).text = getString(R.string.fall_risk_level, a.riskLevel)
        // Same level strings as computeRiskLevel and the Tools risk card.
        findViewById<TextView>(R.id.tv_saved_suggestion).setText(
            when (a.riskLevel) {
                "高危" -> R.string.fall_suggestion_high
                "中危" -> R.string.fall_suggestion_mid
                else -> R.string.fall_suggestion_low
            }
        )
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(a.createdAt))
        findViewById<TextView>(R.id.tv_saved_time).text = getString(R.string.fall_saved_card_time, time)
    }
}
