/*
 * Tracks dose states in a single JSON object in MMKVStore, keyed by medicine id, date and period
 * joined with "|". Each get parses the whole map. Each set parses it, updates one key and writes
 * the whole map back.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 每种药、每天、每个时段的服药状态："taken"（已服）或 "refused"（拒服），未记录为 null。
 */
object MedDoseStateStore {

    private const val KEY_DOSE_STATE_MAP = "med_dose_state_map"

    /**
     * Example: key("m1", "d", "am") returns "m1|d|am".
     */
    private fun key(medicineId: String, date: String, period: String) = "$medicineId|$date|$period"

    private fun loadMap(): MutableMap<String, String> {
        val json = MMKVStore.getString(KEY_DOSE_STATE_MAP, "{}")
        return try {
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            Gson().fromJson<MutableMap<String, String>>(json, type) ?: mutableMapOf()
        } catch (_: Exception) {
            mutableMapOf()
        }
    }

    fun getState(medicineId: String, date: String, period: String): String? =
        loadMap()[key(medicineId, date, period)]

    fun setState(medicineId: String, date: String, period: String, state: String) {
        val map = loadMap()
        map[key(medicineId, date, period)] = state
        MMKVStore.putString(KEY_DOSE_STATE_MAP, Gson().toJson(map))
    }
}
