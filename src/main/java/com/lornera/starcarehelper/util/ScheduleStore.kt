/*
 * Keeps caregiver shift records as one JSON array string under a single MMKVStore key. Every
 * change loads the whole list through getAllSchedules, edits a mutable copy and writes it all back
 * through saveList. The today queries compare each stored date string with the device's current
 * date, formatted as yyyy-MM-dd.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 排班存储工具类
 *
 * 将护工排班数据以 JSON 形式存入 MMKV。
 */
object ScheduleStore {

    private const val KEY_SCHEDULE_LIST = "schedule_record_list"

    /**
     * 排班数据模型
     *
     * @param id 唯一标识
     * @param date 日期（格式：yyyy-MM-dd）
     * @param shift 班次（白班/夜班）
     * @param caregiverName 护工姓名
     * @param note 备注（可选）
     * @param createdAt 创建时间戳
     */
    data class ScheduleItem(
        val id: String = UUID.randomUUID().toString(),
        val date: String,
        val shift: String,
        val caregiverName: String,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    /** 获取所有排班记录 */
    fun getAllSchedules(): List<ScheduleItem> {
        /**
         * The "[]" default parses to an empty list.
         */
        val json = MMKVStore.getString(KEY_SCHEDULE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<ScheduleItem>>() {}.type
            // Gson returns null for empty input, and the catch turns malformed JSON into an empty
            // list, so callers never get an exception from reading.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 保存排班列表（内部方法） */
    private fun saveList(list: List<ScheduleItem>) {
        MMKVStore.putString(KEY_SCHEDULE_LIST, Gson().toJson(list))
    }

    /** 添加排班记录 */
    fun addSchedule(item: ScheduleItem) {
        val list = getAllSchedules().toMutableList()
        // Inserting at index 0 keeps the stored list newest-first, so readers see records in
        // reverse order of adding.
        list.add(0, item)   // 最新记录放在最前面
        saveList(list)
    }

    /** 删除排班记录 */
    fun deleteSchedule(id: String) {
        val list = getAllSchedules().toMutableList()
        // Every record with a matching id is removed. An unknown id leaves the list unchanged, but
        // it is still written back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    /**
     * The format uses the default locale and time zone, so "today" follows the device settings.
     * Stored dates only match if they use the same zero-padded pattern.
     */
    private fun getTodayDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** 今天是否有排班 */
    fun hasTodaySchedule(): Boolean {
        val today = getTodayDateString()
        // Each call re-reads and re-parses the whole stored list.
        return getAllSchedules().any { it.date == today }
    }

    /** 获取今天的排班数量 */
    fun getTodayScheduleCount(): Int {
        val today = getTodayDateString()
        return getAllSchedules().count { it.date == today }
    }

    /** 获取指定日期的排班列表 */
    fun getSchedulesForDate(date: String): List<ScheduleItem> =
        getAllSchedules().filter { it.date == date }

    /** 英文班次转中文 */
    fun normalizeShiftLabel(raw: String): String = when (raw) {
        "day", "白班" -> "白班"
        "night", "夜班" -> "夜班"
        else -> raw
    }
}
