/*
 * Stores template switches as the set of disabled ids, JSON-encoded in MMKVStore, so any id never
 * switched off counts as enabled. enabledIds filters a caller's list against that set, and
 * setEnabled rewrites it.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 护理单模板开关：默认全部启用，只记下被关掉的模板 id。
 */
object TemplatePreferenceStore {

    private const val KEY_DISABLED_TEMPLATES = "template_disabled_ids"

    private fun disabledIds(): Set<String> {
        val json = MMKVStore.getString(KEY_DISABLED_TEMPLATES, "[]")
        return try {
            val type = object : TypeToken<Set<String>>() {}.type
            // Missing, null or unparsable JSON yields an empty set, which means every template is
            // enabled.
            Gson().fromJson<Set<String>>(json, type) ?: emptySet()
        } catch (_: Exception) {
            emptySet()
        }
    }

    fun enabledIds(allIds: List<String>): List<String> {
        val disabled = disabledIds()
        return allIds.filter { it !in disabled }
    }

    fun setEnabled(templateId: String, enabled: Boolean) {
        val disabled = if (enabled) disabledIds() - templateId else disabledIds() + templateId
        MMKVStore.putString(KEY_DISABLED_TEMPLATES, Gson().toJson(disabled))
    }
}
