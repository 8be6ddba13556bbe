package com.lornera.starcarehelper.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 照护健康评分引擎。
 * 基于现有 MMKV 数据做聚合规则，无 LLM。
 * 评分维度：血压达标率、服药完成率、记录完成率、任务完成率。
 */
object HealthScoreCalculator {

    data class Score(
        val total: Int,
        val bpRate: Int,
        val medRate: Int,
        val recordRate: Int,
        val taskRate: Int
    )

    /**
     * 计算照护健康评分。
     * @param bpTotal 本周期血压记录总数
     * @param bpOnTarget 本周期血压达标数（90-140/60-90）
     * @param medTaken 本周期服药已打卡数
     * @param medDue 本周期服药应服数
     * @param recordedCategories 今日有记录的分类数
     * @param recordCategoriesTotal 记录分类总数（默认4）
     * @param tasksDone 本周期任务已完成数
     * @param tasksTotal 本周期任务总数
     */
    fun calculate(
        bpTotal: Int = 0,
        bpOnTarget: Int = 0,
        medTaken: Int = 0,
        medDue: Int = 0,
        recordedCategories: Int = 0,
        recordCategoriesTotal: Int = 4,
        tasksDone: Int = 0,
        tasksTotal: Int = 0
    ): Score {
        val bpRate = rate(bpOnTarget, bpTotal)
        val medRate = rate(medTaken, medDue)
        val recordRate = rate(recordedCategories, recordCategoriesTotal)
        val taskRate = rate(tasksDone, tasksTotal)

        // 权重：血压 0.3 + 服药 0.3 + 记录 0.2 + 任务 0.2
        var weighted = 0.0
        var weightSum = 0.0
        if (bpTotal > 0) { weighted += bpRate * 0.3; weightSum += 0.3 }
        if (medDue > 0) { weighted += medRate * 0.3; weightSum += 0.3 }
        /**
         * This dimension is gated on the achieved count, not the total. A day with no records
         * therefore drops out of the score instead of counting as 0.
         */
        if (recordedCategories > 0 || recordCategoriesTotal == 0) { weighted += recordRate * 0.2; weightSum += 0.2 }
        if (tasksTotal > 0) { weighted += taskRate * 0.2; weightSum += 0.2 }

        /**
         * Dividing by the sum of the included weights rescales over the dimensions that have data.
         * For example, with only bp 80 and med 100: (24 + 30) / 0.6 = 90. With no data at all, the
         * score is 0.
         */
        val total = if (weightSum > 0) (weighted / weightSum).toInt() else 0

        return Score(
            total = total.coerceIn(0, 100),
            bpRate = bpRate,
            medRate = medRate,
            recordRate = recordRate,
            taskRate = taskRate
        )
    }

    private fun rate(achieved: Int, total: Int): Int {
        if (total <= 0) return 0
        // Integer division truncates, so 2 of 3 gives 66. An achieved count above the total is
        // capped at 100.
        return (achieved * 100 / total).coerceIn(0, 100)
    }

    /**
     * 从现有 MMKV 数据统计今日有记录的分类数。
     */
    fun todayRecordedCategories(): Int {
        var count = 0
        if (VitalsStore.isAnyVitalRecordedToday) count++
        // 服药：今日是否有打卡
        if (MedicineStore.isTodayAllChecked() || MedicineStore.getTodayCheckedCount() > 0) count++
        if (DietStore.isAnyRecordedToday) count++
        if (ObservationStore.isRecordedToday()) count++
        return count
    }

    fun bpOnTargetRate(): Int {
        val bpRecords = VitalsStore.getLast7DaysByType("bp").values.filterNotNull()
        if (bpRecords.isEmpty()) return 0
        // Both readings must be present, and both bounds are inclusive.
        val onTarget = bpRecords.count { it.systolic != null && it.diastolic != null && it.systolic in 90..140 && it.diastolic in 60..90 }
        // The denominator still counts records missing a reading, so those lower the rate.
        return (onTarget * 100 / bpRecords.size).coerceIn(0, 100)
    }

    /**
     * For each of 7 days (index 0 = today), adds up the checked counts of three cycles at position
     * i of each cycle's seven-day map, against a fixed plan of 5 per cycle, so 15 per day.
     */
    fun last7DaysTaskRatios(): List<Float> {
        val cycles = listOf(CareFlowStore.FlowKey.MORNING, CareFlowStore.FlowKey.MEDICATION, CareFlowStore.FlowKey.NIGHT)
        // Each cycle's seven days are read once, not once per day.
        val counts = cycles.map { CareFlowStore.getLast7DaysCheckedCount(it).values.toList() }
        val daily = mutableListOf<Float>()
        for (i in 0 until 7) {
            var checked = 0
            var planned = 0
            counts.forEach { c ->
                checked += c.getOrNull(i) ?: 0
                planned += 5
            }
            // 12 checked out of 15 planned gives 0.8.
            daily.add(if (planned > 0) checked.toFloat() / planned else 0f)
        }
        return daily
    }

    /**
     * A day counts as complete at 80% or more, so 12 out of 15 passes and 11 out of 15 (about
     * 0.73) does not.
     */
    fun taskDaysDone(daily: List<Float> = last7DaysTaskRatios()): Int = daily.count { it >= 0.8f }

    /**
     * The score that the Overview and its detail sheet show, built over a fixed window of 7 slots.
     * Rates given as percentages are scaled back to counts out of 7, so 100 becomes 7; the tasks
     * done are the days the weekly task card counts as complete.
     */
    fun currentScore(): Score {
        val bpRate = bpOnTargetRate()
        return calculate(
            bpTotal = 7,
            bpOnTarget = bpRate * 7 / 100,
            medTaken = MedicineStore.getTodayCheckedCount(),
            medDue = MedicineStore.getTodayTotalCount(),
            recordedCategories = todayRecordedCategories(),
            recordCategoriesTotal = 4,
            tasksDone = taskDaysDone(),
            tasksTotal = 7
        )
    }

    fun medicationAdherenceRate(): Int =
        rate(MedicineStore.getTodayCheckedCount(), MedicineStore.getTodayTotalCount())

    /** 近7天平均睡眠小时 */
    fun sleepAverageHours(): Float {
        val records = DietStore.getAllSleepRecords()
        if (records.isEmpty()) return 0f
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        // Six days back plus today makes a 7-day window.
        cal.add(Calendar.DAY_OF_YEAR, -6)
        val start = fmt.format(cal.time)
        val end = fmt.format(Date())
        val inWindow = records.filter {
            // Records without a recordDate fall back to the day of createdAt.
            val d = it.recordDate ?: fmt.format(Date(it.createdAt))
            // Inclusive range over "yyyy-MM-dd" strings, which sort like the dates they format.
            d in start..end
        }
        if (inWindow.isEmpty()) return 0f
        return inWindow.sumOf { it.hours.toDouble() }.toFloat() / inWindow.size
    }
}
