/*
 * Persists the user's care plan items as one JSON array in MMKVStore. Each add or delete loads the
 * whole list, edits it in memory and rewrites it, and a missing or unreadable value reads as an
 * empty list.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 护理计划清单本地存储
 *
 * 作用：存储用户自定义护理计划事项，支持晨起整理/服药护理/入睡照护/上门护理四个时段
 *
 * MMKV 结构（key="care_plan_list"）：
 * [
 *   { "id": "uuid", "name": "检查房间安全", "period": "morning", "createdAt": 1234567890 },
 *   ...
 * ]
 */
object CarePlanStore {

    private const val KEY_CARE_PLAN_LIST = "care_plan_list"

    data class CareItem(
        /** 唯一 ID（UUID） */
        val id: String = UUID.randomUUID().toString(),
        /** 事项名称 */
        val name: String,
        /**
         * 归属时段：
         *   "morning"    → 晨起整理
         *   "medication" → 服药护理
         *   "night"      → 入睡照护
         *   "visit"      → 上门护理
         */
        val period: String,
        /** 创建时间 */
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllItems(): List<CareItem> {
        val json = MMKVStore.getString(KEY_CARE_PLAN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CareItem>>() {}.type
            // Gson returns null for a JSON null value, which is mapped to an empty list here.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    private fun saveList(list: List<CareItem>) {
        MMKVStore.putString(KEY_CARE_PLAN_LIST, Gson().toJson(list))
    }

    fun addItem(item: CareItem) {
        val current = getAllItems().toMutableList()
        current.add(0, item) // 最新的放在最前面
        saveList(current)
    }

    fun deleteItem(id: String) {
        val current = getAllItems().toMutableList()
        // Removes every item with this id; an unknown id leaves the list unchanged but still
        // rewrites it.
        current.removeAll { it.id == id }
        saveList(current)
    }
}
