/*
 * Holds one schedule day's calendar, labels and today flag, and renders that day as a month-day
 * chip string.
 */
package com.lornera.starcarehelper.ui.main.schedule

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** 日期 Chip 数据 */
data class DayItem(
    val calendar: Calendar,
    val dateLabel: String,
    val isToday: Boolean,
    val statusLabel: String
) {
    /**
     * Ignores the labels and year, so 7 March gives "03-07".
     */
    fun chipText(): String {
        return CHIP_FORMAT.format(calendar.time)
    }

    companion object {
        /**
         * One shared formatter serves every DayItem.
         */
        private val CHIP_FORMAT = SimpleDateFormat("MM-dd", Locale.CHINA)
    }
}
