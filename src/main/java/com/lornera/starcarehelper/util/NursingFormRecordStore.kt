/*
 * Keeps nursing form records as one JSON array string under a single key and decodes the whole
 * list on every read. add and both count methods go through getAll, so a missing key, a null
 * decode or any parse error gives an empty list instead of failing. In that case add then
 * overwrites the stored text with the re-encoded list.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 护理单记录持久化存储
 * 使用 MMKV 存储已填写的护理单记录
 */
object NursingFormRecordStore {

    private const val KEY = "nursing_form_records"
    private val gson = Gson()

    /** 获取所有护理单记录 */
    fun getAll(): List<NursingFormRecord> {
        val json = MMKVStore.getString(KEY, "[]")
        return try {
            // The TypeToken keeps the generic element type, so Gson builds NursingFormRecord
            // objects rather than untyped maps.
            val type = object : TypeToken<List<NursingFormRecord>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** 添加护理单记录 */
    fun add(record: NursingFormRecord) {
        val list = getAll().toMutableList()
        // Inserting at index 0 keeps the newest record first; adding C to [B, A] stores [C, B, A].
        list.add(0, record)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    /** 按状态统计 */
    fun countByStatus(): Triple<Int, Int, Int> {
        val records = getAll()
        // Status is matched by exact string, so a record with any other status is counted in none
        // of the three totals.
        val submitted = records.count { it.status == "submitted" }
        val draft = records.count { it.status == "draft" }
        val archived = records.count { it.status == "archived" }
        return Triple(submitted, draft, archived)
    }

    /** 本月填写数量 */
    fun countThisMonth(): Int {
        val now = java.util.Calendar.getInstance()
        val thisMonth = now.get(java.util.Calendar.MONTH)
        val thisYear = now.get(java.util.Calendar.YEAR)
        // Month and year must both match, so a record from this month of last year is not counted.
        return getAll().count {
            val cal = java.util.Calendar.getInstance()
            cal.timeInMillis = it.createdAt
            cal.get(java.util.Calendar.MONTH) == thisMonth && cal.get(java.util.Calendar.YEAR) == thisYear
        }
    }
}
