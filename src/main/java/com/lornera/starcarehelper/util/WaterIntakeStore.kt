/*
 * Keeps one running water total in MMKVStore, tagged with the day it was written; a stored day
 * other than today reads as 0, and each write restamps today.
 */
package com.lornera.starcarehelper.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 今日饮水量（ml）。换日后读到 0，下次写入时改记新日期。
 */
object WaterIntakeStore {

    private const val KEY_WATER_DATE = "water_intake_date"
    private const val KEY_WATER_ML = "water_intake_ml"

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    fun getTodayWaterMl(): Int {
        if (MMKVStore.getString(KEY_WATER_DATE, "") != today()) return 0
        // A stored value that is not an integer reads as 0.
        return MMKVStore.getString(KEY_WATER_ML, "0").toIntOrNull() ?: 0
    }

    fun addWater(ml: Int) {
        save(getTodayWaterMl() + ml)
    }

    fun resetToday() {
        save(0)
    }

    private fun save(ml: Int) {
        MMKVStore.putString(KEY_WATER_DATE, today())
        MMKVStore.putString(KEY_WATER_ML, ml.toString())
    }
}
