/*
 * Keeps diet and sleep records in two separate JSON arrays in MMKVStore, both newest first. Both
 * add methods prepend by writing listOf(record) followed by the current list. Both getters share
 * readList, which returns an empty list for a missing key, bad JSON or a stored null.
 * isAnyRecordedToday checks both lists against today's date in the default locale and time zone.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 饮食与睡眠记录存储，各自一个 JSON 列表，最新在前。
 */
object DietStore {

    private const val KEY_DIET_LIST = "diet_record_list"
    private const val KEY_SLEEP_LIST = "sleep_record_list"

    /** meal 为餐次标签（早餐/午餐/晚餐/加餐），waterMl 为随餐饮水 */
    data class DietRecord(
        val id: String = UUID.randomUUID().toString(),
        val meal: String,
        val content: String,
        val waterMl: Int = 0,
        val createdAt: Long = System.currentTimeMillis()
    )

    /** recordDate 为所记的那一晚（yyyy-MM-dd），为 null 时按 createdAt 的日期算 */
    data class SleepRecord(
        val quality: String,
        val hours: Float,
        val recordDate: String? = null,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
     * DietRecord objects instead of generic maps.
     */
    fun getAllDietRecords(): List<DietRecord> = readList(KEY_DIET_LIST, object : TypeToken<List<DietRecord>>() {})

    fun addDietRecord(record: DietRecord) {
        MMKVStore.putString(KEY_DIET_LIST, Gson().toJson(listOf(record) + getAllDietRecords()))
    }

    fun getAllSleepRecords(): List<SleepRecord> = readList(KEY_SLEEP_LIST, object : TypeToken<List<SleepRecord>>() {})

    fun addSleepRecord(record: SleepRecord) {
        MMKVStore.putString(KEY_SLEEP_LIST, Gson().toJson(listOf(record) + getAllSleepRecords()))
    }

    private fun <T> readList(key: String, token: TypeToken<List<T>>): List<T> {
        val json = MMKVStore.getString(key, "[]")
        return try {
            Gson().fromJson<List<T>>(json, token.type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 今天是否有饮食或睡眠记录 */
    val isAnyRecordedToday: Boolean
        get() {
            // Example: a sleep record whose recordDate is yesterday does not count even if it was
            // created today. One with a null recordDate counts when its createdAt falls on today.
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val today = fmt.format(Date())
            return getAllDietRecords().any { fmt.format(Date(it.createdAt)) == today } ||
                getAllSleepRecords().any { (it.recordDate ?: fmt.format(Date(it.createdAt))) == today }
        }
}
