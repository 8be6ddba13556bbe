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
import com.lornera.starcarehelper.util.CognitiveAssessmentStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 认知自查：8 项勾选，勾选数即得分；等级阈值与工具页风险卡一致（≥6 明显，3..5 轻度，其余良好）。
 */
class CognitiveAssessmentActivity : AppCompatActivity() {

    private val questions = listOf(
        R.string.cognitive_q1_title, R.string.cognitive_q2_title, R.string.cognitive_q3_title,
        R.string.cognitive_q4_title, R.string.cognitive_q5_title, R.string.cognitive_q6_title,
        R.string.cognitive_q7_title, R.string.cognitive_q8_title,
    )
    private val boxes = mutableListOf<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cognitive_assessment)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        val container = findViewById<LinearLayout>(R.id.ll_questions_container)
        questions.forEach { titleRes ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_cognitive_question, container, false)
            val cb = row.findViewById<CheckBox>(R.id.checkbox)
            row.findViewById<TextView>(R.id.tv_q_title).setText(titleRes)
            row.setOnClickListener { cb.isChecked = !cb.isChecked }
            boxes.add(cb)
            container.addView(row)
        }
        findViewById<View>(R.id.btn_submit).setOnClickListener { submit() }
        showResult(CognitiveAssessmentStore.getLatestAssessment())
    }

    private fun submit() {
        val assessment = CognitiveAssessmentStore.CognitiveAssessment(totalScore = boxes.count { it.isChecked })
        CognitiveAssessmentStore.save(assessment)
        Toast.makeText(this, R.string.cognitive_toast_submitted, Toast.LENGTH_SHORT).show()
        showResult(assessment)
    }

    private fun showResult(a: CognitiveAssessmentStore.CognitiveAssessment?) {
        val card = findViewById<View>(R.id.card_saved_result)
        if (a == null) {
            card.visibility = View.GONE
            return
        }
        card.visibility = View.VISIBLE
        val (levelRes, suggestionRes) = when {
            a.totalScore >= 6 -> R.string.cognitive_level_obvious to R.string.cognitive_suggestion_obvious
            a.totalScore in 3..5 -> R.string.cognitive_level_mild to R.string.cognitive_suggestion_mild
            else -> R.string.cognitive_level_good to R.string.cognitive_suggestion_good
        }
        findViewById<TextView>(R.id.tv_saved_score).text = getString(R.string.cognitive_saved_card_score, a.totalScore)
        findViewById<TextView>(R.id.tv_saved_level).text =
            getString(R.string.cognitive_saved_level_label, getString(levelRes))
        findViewById<TextView>(R.id.tv_saved_suggestion).setText(suggestionRes)
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(a.createdAt))
        findViewById<TextView>(R.id.tv_saved_time).text = getString(R.string.cognitive_saved_card_time, time)
    }
}
