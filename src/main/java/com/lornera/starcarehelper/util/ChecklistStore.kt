/*
 * Tracks which checklist items are ticked as a single set of "section:item" strings saved as a
 * JSON array in MMKVStore. Every query parses the stored set and every change rewrites it whole,
 * so callers share state through storage rather than memory.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 清单本地存储
 *
 * 作用：统一管理清单的打勾状态，跨页面/跨天一致性
 *
 * MMKV 存储结构（key="zone_checklist_checked_set"）：
 * ["sid:iid", ...]
 *
 * sid = section id，如 "zone_living"
 * iid = item id，如 "item_1"
 */
object ChecklistStore {

    private const val KEY_CHECKED_SET = "zone_checklist_checked_set"

    fun isChecked(sectionId: String, itemId: String): Boolean =
        getCheckedSet().contains(keyOf(sectionId, itemId))

    fun setChecked(sectionId: String, itemId: String, checked: Boolean) {
        val set = getCheckedSet().toMutableSet()
        val k   = keyOf(sectionId, itemId)
        if (checked) set.add(k) else set.remove(k)
        saveCheckedSet(set)
    }

    fun toggleChecked(sectionId: String, itemId: String): Boolean {
        // Reads the current value first, then writes its opposite, so calling this twice returns
        // to the starting state.
        val newValue = !isChecked(sectionId, itemId)
        setChecked(sectionId, itemId, newValue)
        return newValue
    }

    /**
     * Counts every stored key, including any whose section or item is not in SECTION_IDS or
     * ITEM_IDS.
     */
    fun getTotalCheckedCount(): Int = getCheckedSet().size

    /** 查询某个板块（section）的已打勾数量 */
    fun getSectionCheckedCount(sectionId: String): Int =
        ITEM_IDS.count { isChecked(sectionId, it) }

    /**
     * For example, section zone_living and item item_2 give zone_living:item_2.
     */
    private fun keyOf(sectionId: String, itemId: String) = "$sectionId:$itemId"

    private fun getCheckedSet(): MutableSet<String> {
        val json = MMKVStore.getString(KEY_CHECKED_SET, "[]")
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            val s: Set<String> = Gson().fromJson(json, type) ?: emptySet()
            s.toMutableSet()
        } catch (_: Exception) { mutableSetOf() }
    }

    private fun saveCheckedSet(set: Set<String>) {
        MMKVStore.putString(KEY_CHECKED_SET, Gson().toJson(set))
    }

    // ── 清单结构 ──────────────────────────
    val SECTION_IDS = listOf("zone_living", "zone_bedroom", "zone_bathroom", "zone_bedside")
    val ITEM_IDS    = listOf("item_1", "item_2", "item_3", "item_4")
    const val TOTAL_ITEMS = 16  // SECTION_IDS.size * ITEM_IDS.size = 4 * 4
}
