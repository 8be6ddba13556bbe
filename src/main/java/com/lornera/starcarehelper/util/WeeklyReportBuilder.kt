/*
 * Builds the weekly care report as plain text for the last seven days, today included, pulling
 * from CareFlowStore, VitalsStore, MedicineStore, HealthScoreCalculator, DietStore,
 * AbnormalEventStore and HandoverStore. Sections are appended in a fixed order, each with a
 * placeholder line when it has nothing to show.
 */
package com.lornera.starcarehelper.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 近 7 天照护周报（今天与前 6 天），纯文本，格式与就医摘要一致。
 */
object WeeklyReportBuilder {

    fun build(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        val end = sdf.format(cal.time)
        // Going back six days makes the range cover seven days inclusive, matching the 7 in the
        // check-in line.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        val start = sdf.format(cal.time)
        // Compares formatted day strings as a range; zero-padded yyyy-MM-dd text sorts in date
        // order, so records from any time of day on the boundary days count.
        fun inWeek(createdAt: Long) = sdf.format(Date(createdAt)) in start..end

        val sb = StringBuilder()
        sb.appendLine("【照护周报】")
        sb.appendLine("统计区间：$start ~ $end")
        sb.appendLine()

        sb.appendLine("一、照护流程")
        // Collects the days with a positive count for any flow into one set, so a day checked in
        // several flows counts once.
        val activeDays = CareFlowStore.FLOW_KEYS
            .map { CareFlowStore.getLast7DaysCheckedCount(it) }
            .flatMap { it.filterValues { n -> n > 0 }.keys }
            .toSet().size
        sb.appendLine("有打卡的天数：$activeDays/7 天")
        sb.appendLine()

        sb.appendLine("二、血压")
        val bp = VitalsStore.getLast7DaysByType("bp").values.filterNotNull()
        if (bp.isEmpty()) {
            sb.appendLine("（暂无记录）")
        } else {
            // bp holds at most one reading per day, the latest, so the averages are over days;
            // toInt truncates, so 135.5 becomes 135.
            val avgSys = bp.map { it.systolic ?: 0 }.average().toInt()
            val avgDia = bp.map { it.diastolic ?: 0 }.average().toInt()
            sb.appendLine("记录 ${bp.size} 天，均值 $avgSys/$avgDia mmHg，达标率 ${HealthScoreCalculator.bpOnTargetRate()}%")
        }
        sb.appendLine()

        sb.appendLine("三、用药")
        if (MedicineStore.hasMedicines()) {
            sb.appendLine("近 7 天服药依从率：${MedicineStore.adherencePercentForLastDays(7)}%")
        } else {
            sb.appendLine("（暂无用药）")
        }
        sb.appendLine()

        sb.appendLine("四、睡眠与饮食")
        val sleepAvg = HealthScoreCalculator.sleepAverageHours()
        sb.appendLine(if (sleepAvg > 0f) "平均睡眠：${String.format(Locale.getDefault(), "%.1f", sleepAvg)} 小时" else "平均睡眠：暂无记录")
        sb.appendLine("饮食记录：${DietStore.getAllDietRecords().count { inWeek(it.createdAt) }} 条")
        sb.appendLine()

        sb.appendLine("五、异常事件")
        val abnormals = AbnormalEventStore.getAllRecords().filter { inWeek(it.createdAt) }
        if (abnormals.isEmpty()) {
            sb.appendLine("（本周无异常）")
        } else {
            for (a in abnormals) {
                sb.appendLine("- ${sdf.format(Date(a.createdAt))} [${a.type}/${a.status}] ${a.desc}")
            }
        }
        sb.appendLine()

        sb.appendLine("六、交接班")
        val handovers = HandoverStore.getAllRecords().filter { inWeek(it.createdAt) }
        if (handovers.isEmpty()) {
            sb.appendLine("（本周无交接）")
        } else {
            for (h in handovers) {
                val who = if (h.caregiverName.isNotBlank()) "${h.caregiverName}：" else ""
                sb.appendLine("- ${sdf.format(Date(h.createdAt))} $who${h.keyPoints}")
            }
        }
        sb.appendLine()
        sb.appendLine("以上内容由应用内记录自动整理，仅供家属与照护者沟通参考。")
        return sb.toString()
    }
}
