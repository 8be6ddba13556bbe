/*
 * Keeps refusal records as one JSON array in MMKVStore; add reads the whole list, prepends and
 * rewrites it, so records stay newest first, and reasonCountsLastWeeks filters that list by time
 * and counts each reason.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** 拒服记录 MMKV 存储 + 简单原因统计 */
object MedRefusalStore {
    private const val KEY = "med_refusal_list"
    private val gson = Gson()

    fun getAll(): List<MedRefusal> {
        val json = MMKVStore.getString(KEY, "[]")
        // Null or unparseable JSON gives an empty list instead of throwing.
        return try {
            val type = object : TypeToken<List<MedRefusal>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun add(item: MedRefusal) {
        val list = getAll().toMutableList()
        list.add(0, item)
        MMKVStore.putString(KEY, gson.toJson(list))
    }

    /** 最近 N 周内按原因统计次数，降序 */
    fun reasonCountsLastWeeks(weeks: Int = 4): List<Pair<String, Int>> {
        // 7L keeps the math in Long; 4 weeks is 2,419,200,000 ms, past Int range.
        val cutoff = System.currentTimeMillis() - weeks * 7L * 24 * 60 * 60 * 1000
        val recent = getAll().filter { it.at >= cutoff }
        return recent.groupingBy { it.reason }.eachCount().entries
            .sortedByDescending { it.value }
            .map { it.key to it.value }
    }
}
