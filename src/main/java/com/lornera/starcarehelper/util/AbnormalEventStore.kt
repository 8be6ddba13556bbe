/*
 * Persists abnormal event records as one JSON array under a single MMKVStore key. Every call
 * parses the whole list. add prepends the new event and rewrites the array, and getCount counts
 * after a full read.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 异常事件记录（噎食、跌倒、走失等），最新在前。
 */
object AbnormalEventStore {

    private const val KEY_ABNORMAL_LIST = "abnormal_event_list"

    data class AbnormalEvent(
        val id: String = UUID.randomUUID().toString(),
        val type: String,
        val status: String,
        val desc: String,
        val followup: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllRecords(): List<AbnormalEvent> {
        val json = MMKVStore.getString(KEY_ABNORMAL_LIST, "[]")
        /**
         * A missing key reads as "[]". Unparsable JSON or a stored "null" both yield an empty
         * list.
         */
        return try {
            val type = object : TypeToken<List<AbnormalEvent>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun add(event: AbnormalEvent) {
        val list = getAllRecords().toMutableList()
        list.add(0, event)
        MMKVStore.putString(KEY_ABNORMAL_LIST, Gson().toJson(list))
    }

    fun getCount(): Int = getAllRecords().size
}
