/*
 * Keeps a per-day checklist state for each care flow, stored as JSON strings in MMKVStore under a
 * key built from the flow id and a yyyy-MM-dd date. Reads fall back to an empty FlowState when
 * nothing is stored or parsing fails. Every change is a read-copy-save: toggleCheck and saveNote
 * load today's state, copy it with the new field and write the whole object back.
 * getLast7DaysCheckedCount reads the same keys for past dates and never writes.
 */
package com.lornera.starcarehelper.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 护理工作流打卡记录
 *
 * 作用：记录每日晨起整理、服药护理、入睡照护、上门护理的完成状态及备注
 *
 * MMKV 结构（key = "care_flow_state::{flowId}::{date}"）：
 *  {
 *    "flowId": "morning",
 *    "checkedIndices": [0, 1, 2],   // 已完成的步骤 index
 *    "note": "...",                  // 备注
 *    "date": "yyyy-MM-dd"
 *  }
 */
object CareFlowStore {

    object FlowKey {
        const val MORNING    = "morning"
        const val MEDICATION = "medication"
        const val NIGHT      = "night"
        const val VISIT      = "visit"
    }

    data class FlowState(
        val flowId: String,
        val checkedIndices: Set<Int> = emptySet(),
        val note: String = "",
        val date: String = todayKey()
    )

    val FLOW_KEYS = listOf(
        FlowKey.MORNING,
        FlowKey.MEDICATION,
        FlowKey.NIGHT,
        FlowKey.VISIT
    )

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /** 获取 N 天前的日期 key（yyyy-MM-dd），0 = 今天 */
    private fun getDateKey(daysAgo: Int): String {
        val cal = Calendar.getInstance()
        /**
         * Calendar.add carries across month and year boundaries, so daysAgo=3 always lands three
         * calendar days back.
         */
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo)
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }

    private fun stateKey(flowId: String, date: String) = "care_flow_state::$flowId::$date"

    fun getTodayState(flowId: String): FlowState {
        val key = stateKey(flowId, todayKey())
        val json = MMKVStore.getString(key, "")
        if (json.isBlank()) return FlowState(flowId = flowId)
        return try {
            com.google.gson.Gson().fromJson(json, FlowState::class.java) ?: FlowState(flowId = flowId)
        } catch (_: Exception) { FlowState(flowId = flowId) }
    }

    fun saveTodayState(state: FlowState) {
        // The key always uses today's date, not state.date, so saving a state carrying another
        // date still overwrites today's slot.
        val key  = stateKey(state.flowId, todayKey())
        val json = com.google.gson.Gson().toJson(state)
        MMKVStore.putString(key, json)
    }

    /** 切换某步骤的完成状态 */
    fun toggleCheck(flowId: String, index: Int, checked: Boolean) {
        val state   = getTodayState(flowId)
        val indices = state.checkedIndices.toMutableSet()
        // Set semantics make checking or unchecking the same index twice harmless.
        if (checked) indices += index else indices -= index
        saveTodayState(state.copy(checkedIndices = indices))
    }

    /** 保存备注 */
    fun saveNote(flowId: String, note: String) {
        val state = getTodayState(flowId)
        saveTodayState(state.copy(note = note))
    }

    /** 获取今日某流程已完成步骤数 */
    fun getTodayCheckedCount(flowId: String): Int = getTodayState(flowId).checkedIndices.size

    /**
     * 返回最近7天（今天倒推6天）各天已完成步骤数
     * LinkedHashMap 保证按日期顺序：index0=今天, index6=6天前
     */
    fun getLast7DaysCheckedCount(flowId: String): LinkedHashMap<String, Int> {
        val result = LinkedHashMap<String, Int>()
        for (i in 0..6) {
            val date = getDateKey(i)
            val json = MMKVStore.getString(stateKey(flowId, date), "")
            // A day with no stored JSON or unparsable JSON counts as 0, so the map always holds
            // seven entries.
            val count = if (json.isBlank()) 0 else try {
                val st = com.google.gson.Gson().fromJson(json, FlowState::class.java)
                st.checkedIndices.size
            } catch (_: Exception) { 0 }
            result[date] = count
        }
        return result
    }
}
