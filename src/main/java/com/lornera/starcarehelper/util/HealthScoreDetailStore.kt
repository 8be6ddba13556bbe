/*
 * Turns a HealthScoreCalculator.Score into level labels, basis cards, text lines and 0 to 100
 * progress values, reading only the score's fields. Each level is the first case whose threshold
 * its inputs meet.
 */
package com.lornera.starcarehelper.util

/** 评分依据卡片（从本地记录聚合，不调用 LLM） */
object HealthScoreDetailStore {

    /**
     * Bounds are inclusive: 80 gives 稳定照护, 79 gives 常规照护 and 59 gives 重点关注.
     */
    fun careLevel(total: Int): String = when {
        total >= 80 -> "稳定照护"
        total >= 60 -> "常规照护"
        else -> "重点关注"
    }

    fun chronicLevel(bpRate: Int, medRate: Int): String = when {
        // With bpRate 80 and medRate 60 the first case fails, and the second matches on bpRate
        // alone.
        bpRate >= 75 && medRate >= 75 -> "控制良好"
        bpRate >= 50 -> "需跟进"
        else -> "波动较大"
    }

    fun riskLevel(taskRate: Int, recordRate: Int): String = when {
        // Either rate under 50 is checked first, so taskRate 90 with recordRate 40 still gives 偏高.
        taskRate < 50 || recordRate < 50 -> "偏高"
        taskRate < 75 -> "中等"
        else -> "较低"
    }

    fun basisItems(score: HealthScoreCalculator.Score): List<ScoreBasisItem> = buildList {
        if (score.total < 70) {
            add(ScoreBasisItem("综合分未达常规线", "当前 ${score.total} 分，建议强化记录与用药打卡", "vitals"))
        }
        if (score.medRate < 70) {
            add(ScoreBasisItem("服药依从偏低", "本周服药完成约 ${score.medRate}%", "medication"))
        }
        // A bpRate of 0 adds no card.
        if (score.bpRate < 70 && score.bpRate > 0) {
            add(ScoreBasisItem("血压达标率不足", "近期达标约 ${score.bpRate}%", "vitals"))
        }
        // The completeness card is only added when fewer than three cards came before it.
        if (size < 3) {
            add(ScoreBasisItem("记录完整度", "今日记录完整度 ${score.recordRate}%", "handbook"))
        }
    }.take(3)

    fun linesForDimension(dimension: String, score: HealthScoreCalculator.Score): List<String> {
        return when (dimension) {
            "chronic" -> listOf(
                "血压达标率约 ${score.bpRate}%",
                "服药依从约 ${score.medRate}%",
                "建议每日固定时段测压与打卡服药"
            )
            "risk" -> listOf(
                "本周任务完成约 ${score.taskRate}%",
                "记录完整度约 ${score.recordRate}%",
                "异常事件请走手册 Tab 登记"
            )
            else -> listOf(
                "综合分 ${score.total}，等级 ${careLevel(score.total)}",
                "照护稳定需记录、用药、任务三者协同",
                "点击依据卡可跳转原始记录"
            )
        }
    }

    fun progressChronic(score: HealthScoreCalculator.Score): Float =
        ((score.bpRate + score.medRate) / 2f).coerceIn(0f, 100f)

    fun progressCare(score: HealthScoreCalculator.Score): Float =
        score.total.toFloat().coerceIn(0f, 100f)

    /**
     * This is the inverted average, so taskRate 80 and recordRate 60 give 100 − 70 = 30.
     */
    fun progressRisk(score: HealthScoreCalculator.Score): Float =
        (100f - ((score.taskRate + score.recordRate) / 2f)).coerceIn(0f, 100f)
}
