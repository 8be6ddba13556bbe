/*
 * Stores handover records as one JSON array string in MMKVStore under a single key, newest first.
 * Add and delete read the whole list, change a copy and write all of it back; a JSON parse failure
 * reads as an empty list.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object HandoverStore {

    private const val KEY_HANDOVER_LIST = "handover_record_list"

    data class HandoverRecord(
        val id: String = UUID.randomUUID().toString(),
        val caregiverName: String = "",
        val keyPoints: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<HandoverRecord> {
        val json = MMKVStore.getString(KEY_HANDOVER_LIST, "[]")
        return try {
            val type = object : TypeToken<List<HandoverRecord>>(){}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<HandoverRecord>) {
        MMKVStore.putString(KEY_HANDOVER_LIST, Gson().toJson(list))
    }

    fun addRecord(record: HandoverRecord) {
        val list = getAllRecords().toMutableList()
        // Index 0 keeps the newest record first.
        list.add(0, record)
        saveList(list)
    }

    fun deleteRecord(id: String) {
        val list = getAllRecords().toMutableList()
        // Drops every record with that id; an unknown id changes nothing but still rewrites the
        // list.
        list.removeAll { it.id == id }
        saveList(list)
    }

    fun getCount(): Int = getAllRecords().size
}
