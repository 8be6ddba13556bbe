/*
 * Assembles a plain-text visit summary from the profile, medicine, vitals, care-flow,
 * fall-assessment and abnormal-event stores, reading them at each call. build() writes four
 * numbered sections in a fixed order and hands each line of the seven-day section to a private
 * helper. The task-completion helper looks up CareFlowStore counts by yyyy-MM-dd keys made by
 * getDateKey, so both must use the same format. Nothing is cached, so each call reflects the
 * stores as they are at that moment.
 */
package com.lornera.starcarehelper.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object MedicalSummaryBuilder {

    fun build(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateStr = sdf.format(Date())

        val name = ProfileStore.getName().ifBlank { "（未填写）" }
        val age = ProfileStore.getAge().ifBlank { "（未填写）" }
        // Gender defaults to empty rather than a placeholder, so the gender label is left out
        // entirely when it is unset.
        val gender = ProfileStore.getGender().ifBlank { "" }
        val history = ProfileStore.getMedicalHistory().ifBlank { "（无）" }
        val allergies = ProfileStore.getAllergies().ifBlank { "（无）" }
        val hospital = ProfileStore.getHospital().ifBlank { "（未填写）" }
        val contactName = ProfileStore.getContact1Name()
        val contactPhone = ProfileStore.getContact1Phone()

        val sb = StringBuilder()
        sb.appendLine("【守候居家照护册 · 就医摘要】")
        sb.appendLine("生成日期：$dateStr")
        sb.appendLine()
        sb.appendLine("一、基本信息")
        sb.appendLine("姓名：$name")
        sb.append("年龄：$age")
        if (gender.isNotEmpty()) sb.append("　性别：$gender")
        sb.appendLine()
        sb.appendLine("既往病史：$history")
        sb.appendLine("过敏史：$allergies")
        sb.appendLine("常去医院：$hospital")
        // The contact line is written only when both the name and the phone are non-blank.
        if (contactName.isNotBlank() && contactPhone.isNotBlank()) {
            sb.appendLine("紧急联系人：$contactName $contactPhone")
        }
        sb.appendLine()

        sb.appendLine("二、用药清单")
        val meds = MedicineStore.getMedicineList()
        if (meds.isEmpty()) {
            sb.appendLine("（暂无记录）")
        } else {
            for (med in meds) {
                // For periods "早" and "晚" with dosage "1片", the line becomes "- name 1片 · 早 / 晚".
                val periods = med.periods().joinToString(" / ")
                val dose = if (med.dosage.isNotBlank()) " ${med.dosage}" else ""
                val time = if (periods.isNotEmpty()) " · $periods" else ""
                sb.appendLine("- ${med.name}$dose$time")
            }
        }
        sb.appendLine()

        sb.appendLine("三、近7日照护与体征")
        sb.appendLine("任务达标：${buildTaskCompletionLine()}")
        sb.appendLine("体征趋势：${buildVitalsTrendLine()}")
        sb.appendLine("跌倒风险：${buildFallRiskLine()}")
        sb.appendLine("改造清单：${buildFallChecklistLine()}")
        sb.appendLine("最近体征记录：")

        // Up to three of each type are merged, sorted newest first and cut to five, so with three
        // of each the oldest of the six is dropped.
        val allVitals = VitalsStore.getHistoryByType("bp").take(3) +
                VitalsStore.getHistoryByType("glucose").take(3)
        val recentVitals = allVitals.sortedByDescending { it.createdAt }.take(5)
        if (recentVitals.isEmpty()) {
            sb.appendLine("（暂无记录）")
        } else {
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            for (r in recentVitals) {
                val dateLabel = df.format(Date(r.createdAt))
                // Any type other than "bp" is printed as glucose, because only these two types are
                // fetched.
                if (r.type == "bp") {
                    sb.appendLine("- $dateLabel 血压 ${r.systolic}/${r.diastolic} mmHg")
                } else {
                    sb.appendLine("- $dateLabel 血糖 ${r.glucose} mmol/L")
                }
            }
        }
        sb.appendLine()

        // Keeps the first three records in store order, and the whole block with its heading is
        // skipped when there are none.
        val abnormals = AbnormalEventStore.getAllRecords().take(3)
        if (abnormals.isNotEmpty()) {
            sb.appendLine("近期异常事件：")
            val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            for (a in abnormals) {
                val dateLabel = df.format(Date(a.createdAt))
                sb.appendLine("- $dateLabel [${a.type}/${a.status}] ${a.desc}")
            }
            sb.appendLine()
        }

        sb.appendLine("四、家属关注问题（可自行补充）")
        sb.appendLine("1. ")
        sb.appendLine("2. ")
        sb.appendLine()
        sb.appendLine("以上内容由应用内记录自动整理，仅供就医沟通参考。")
        return sb.toString()
    }

    /**
     * Counts how many of today and the six days before have a positive total of checks across all
     * flow keys; checks on 4 distinct days give "4/7 天".
     */
    private fun buildTaskCompletionLine(): String {
        var activeDays = 0
        for (i in 0 until 7) {
            var total = 0
            val dateKey = getDateKey(i)
            for (key in CareFlowStore.FLOW_KEYS) {
                // A day missing from the map counts as zero.
                val count = CareFlowStore.getLast7DaysCheckedCount(key)[dateKey] ?: 0
                total += count
            }
            if (total > 0) activeDays++
        }
        return "$activeDays/7 天"
    }

    private fun buildVitalsTrendLine(): String {
        val bpByDay = VitalsStore.getLast7DaysByType("bp")
        val bpValues = bpByDay.values.filterNotNull()
        return if (bpValues.isEmpty()) {
            "血压记录 0 天"
        } else {
            // A null reading counts as 0 in the average, and toInt truncates, so 121 and 124
            // average 122.5 and print as 122.
            val avgSys = bpValues.map { it.systolic ?: 0 }.average().toInt()
            val avgDia = bpValues.map { it.diastolic ?: 0 }.average().toInt()
            "血压记录 ${bpValues.size} 天，最近均值 $avgSys/$avgDia mmHg"
        }
    }

    private fun buildFallRiskLine(): String {
        val assessment = FallAssessmentStore.getLatestAssessment()
        return if (assessment == null) {
            "尚未评估"
        } else {
            "${assessment.riskLevel}（${assessment.totalScore} 项）"
        }
    }

    private fun buildFallChecklistLine(): String {
        val assessment = FallAssessmentStore.getLatestAssessment()
        // The total is the number of questions, whether or not an assessment exists.
        val total = FallAssessmentStore.QUESTIONS.size
        return if (assessment == null) {
            "尚未评估（$total 项）"
        } else {
            "已勾选 ${assessment.totalScore} / 共 $total 项"
        }
    }

    /**
     * daysAgo 0 is today, and subtracting DAY_OF_YEAR rolls across year ends, so one day before
     * January 1 gives December 31 of the previous year.
     */
    private fun getDateKey(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }
}
