/*
 * Stores daily mood, appetite and activity observations as one JSON array under a single key.
 * Every operation reads the whole list through getAll, and each change writes the whole list back
 * through saveList, with the newest entry kept first. The today checks format each record's
 * creation time as a yyyy-MM-dd day in the default time zone and compare it with the current day's
 * string.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 今日观察数据持久化存储
 * 使用 MMKV 保存患者每日的情绪、食欲、活动量记录
 */
object ObservationStore {

    private const val KEY_OBSERVATION_LIST = "observation_record_list"

    /** 数据类：观察记录 */
    data class Observation(
        val id: String = UUID.randomUUID().toString(),
        val mood: String,
        val appetite: String,
        val activity: String,
        val note: String = "",   // 可选附注
        val createdAt: Long = System.currentTimeMillis()
    )

    /** 获取全部记录 */
    fun getAll(): List<Observation> {
        val json = MMKVStore.getString(KEY_OBSERVATION_LIST, "[]")
        /**
         * A missing key reads as "[]", and a null decode or any parse exception also gives an
         * empty list, so callers never see a failure.
         */
        return try {
            val type = object : TypeToken<List<Observation>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 保存全部记录 */
    private fun saveList(list: List<Observation>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_OBSERVATION_LIST, json)
    }

    /** 添加一条记录 */
    fun add(observation: Observation) {
        val list = getAll().toMutableList()
        list.add(0, observation) // 最新在前
        saveList(list)
    }

    /** 删除一条记录 */
    fun delete(id: String) {
        val list = getAll().toMutableList()
        // Deleting an id that is not present leaves the list unchanged but still writes it back.
        list.removeAll { it.id == id }
        saveList(list)
    }

    /** 全部记录总数 */
    fun getCount(): Int = getAll().size

    /** 判断今天是否已记录 */
    fun isRecordedToday(): Boolean {
        val today = getTodayDateString()
        return getAll().any { getDateOnlyString(it.createdAt) == today }
    }

    /** 获取今天已记录的那条观察（如果有） */
    fun todayObservation(): Observation? {
        val today = getTodayDateString()
        // add inserts at the front, so this returns the most recently added record whose day is
        // today.
        return getAll().firstOrNull { getDateOnlyString(it.createdAt) == today }
    }

    /** 格式化时间戳为日期字符串 yyyy-MM-dd HH:mm */
    private fun getDateString(timestamp: Long): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /** 获取某日期的 yyyy-MM-dd 字符串 */
    private fun getDateOnlyString(timestamp: Long): String {
        // Only the date is kept, so 23:59 on one day and 00:01 on the next give different strings
        // and count as different days.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /** 获取今天的 yyyy-MM-dd 字符串 */
    private fun getTodayDateString(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(Date())
    }

    /** 格式化时间戳为日期字符串 yyyy-MM-dd HH:mm */
    fun getDateStringOf(timestamp: Long): String {
        return getDateString(timestamp)
    }
}
