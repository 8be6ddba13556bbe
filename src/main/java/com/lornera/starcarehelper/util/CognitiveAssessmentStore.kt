/*
 * Keeps self-check results as a newest-first JSON array in MMKVStore. The array is read and
 * rewritten whole on every save, and the latest result is chosen by timestamp.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 认知自查结果，totalScore 为 8 项中勾选的项数（0..8），最新在前。
 */
object CognitiveAssessmentStore {

    private const val KEY_COGNITIVE_LIST = "cognitive_assessment_list"

    data class CognitiveAssessment(
        val id: String = UUID.randomUUID().toString(),
        val totalScore: Int,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAll(): List<CognitiveAssessment> {
        val json = MMKVStore.getString(KEY_COGNITIVE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<CognitiveAssessment>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun save(assessment: CognitiveAssessment) {
        val list = getAll().toMutableList()
        list.add(0, assessment)
        MMKVStore.putString(KEY_COGNITIVE_LIST, Gson().toJson(list))
    }

    /**
     * Chooses by createdAt, not list position, so it does not depend on stored order. With equal
     * timestamps the earlier list entry wins, and an empty list gives null.
     */
    fun getLatestAssessment(): CognitiveAssessment? = getAll().maxByOrNull { it.createdAt }
}
