/*
 * Keeps blood-pressure and glucose readings as one JSON list in MMKVStore: every read parses the
 * whole list and every write rewrites it. addVital puts new items first and deleteVital drops by
 * id. The history and day-map views filter by the type string and order by createdAt, and their
 * day keys come from yyyy-MM-dd in the default locale and time zone.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 血压 / 血糖记录存储，最新在前。
 */
object VitalsStore {

    private const val KEY_VITAL_LIST = "vital_record_list"

    /** type 为 "bp"（收缩压/舒张压）或 "glucose"（血糖 mmol/L） */
    data class VitalItem(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val systolic: Int? = null,
        val diastolic: Int? = null,
        val glucose: Double? = null,
        val note: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllVitals(): List<VitalItem> {
        val json = MMKVStore.getString(KEY_VITAL_LIST, "[]")
        return try {
            val type = object : TypeToken<List<VitalItem>>() {}.type
            // A null or unparsable stored value gives an empty list rather than an error, so the
            // next write replaces it.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<VitalItem>) {
        MMKVStore.putString(KEY_VITAL_LIST, Gson().toJson(list))
    }

    fun addVital(item: VitalItem) {
        val list = getAllVitals().toMutableList()
        list.add(0, item)
        saveList(list)
    }

    fun deleteVital(id: String) {
        val list = getAllVitals().toMutableList()
        list.removeAll { it.id == id }
        saveList(list)
    }

    /** 某类型的全部记录，最新在前 */
    fun getHistoryByType(type: String): List<VitalItem> =
        getAllVitals().filter { it.type == type }.sortedByDescending { it.createdAt }

    fun getLast7DaysByType(type: String): Map<String, VitalItem?> = lastDaysByType(type, 7)

    fun getLast30DaysByType(type: String): Map<String, VitalItem?> = lastDaysByType(type, 30)

    /** yyyy-MM-dd 从最早一天到今天，每天取该类型当天最新一条，没有记录为 null */
    private fun lastDaysByType(type: String, days: Int): Map<String, VitalItem?> {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val byDay = getHistoryByType(type).groupBy { fmt.format(Date(it.createdAt)) }
        val cal = Calendar.getInstance()
        // Steps back days−1 days so the loop ends on today: for days = 7 the keys run from six
        // days ago up to today, seven entries in date order.
        cal.add(Calendar.DAY_OF_YEAR, -(days - 1))
        val map = LinkedHashMap<String, VitalItem?>()
        repeat(days) {
            val key = fmt.format(cal.time)
            // byDay keeps the descending createdAt order of getHistoryByType, so first() is that
            // day's latest reading, and days without one map to null.
            map[key] = byDay[key]?.first()
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        return map
    }

    val isAnyVitalRecordedToday: Boolean
        get() {
            val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val today = fmt.format(Date())
            return getAllVitals().any { fmt.format(Date(it.createdAt)) == today }
        }
}
