/*
 * Keeps a history of fall-risk assessments as one Gson-serialized JSON list under a single
 * MMKVStore key. Every read parses the whole list, and saveAssessment reads it, puts the new
 * record in front and rewrites it all. isAssessedToday compares local yyyy-MM-dd dates of
 * createdAt, and computeRiskLevel maps a checked-question count to a level string.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.starcarehelper.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object FallAssessmentStore {

    private const val KEY_ASSESSMENT_LIST = "fall_assessment_list"

    data class Question(val id: Int, val titleRes: Int)

    /**
     * Ten fixed questions with ids 1 to 10, each tied to its title string resource and built once
     * on first access.
     */
    val QUESTIONS: List<Question> by lazy {
        listOf(
            Question(1, R.string.fall_q1_title),
            Question(2, R.string.fall_q2_title),
            Question(3, R.string.fall_q3_title),
            Question(4, R.string.fall_q4_title),
            Question(5, R.string.fall_q5_title),
            Question(6, R.string.fall_q6_title),
            Question(7, R.string.fall_q7_title),
            Question(8, R.string.fall_q8_title),
            Question(9, R.string.fall_q9_title),
            Question(10, R.string.fall_q10_title)
        )
    }

    data class FallAssessment(
        val id: String = UUID.randomUUID().toString(),
        val checkedIds: Set<Int>,
        val totalScore: Int,
        val riskLevel: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllAssessments(): List<FallAssessment> {
        /**
         * An absent key yields "[]", which parses to an empty list.
         */
        val json = MMKVStore.getString(KEY_ASSESSMENT_LIST, "[]")
        return try {
            val type = object : TypeToken<List<FallAssessment>>() {}.type
            // A null parse result or malformed JSON both end as an empty list rather than an
            // error.
            Gson().fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveList(list: List<FallAssessment>) {
        val json = Gson().toJson(list)
        MMKVStore.putString(KEY_ASSESSMENT_LIST, json)
    }

    fun saveAssessment(assessment: FallAssessment) {
        val list = getAllAssessments().toMutableList()
        // Index 0 keeps the newest save first.
        list.add(0, assessment)
        saveList(list)
    }

    fun clearAssessments() {
        saveList(emptyList())
    }

    private fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    private fun getDateString(timestamp: Long): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))
    }

    fun isAssessedToday(): Boolean {
        val today = getTodayDateString()
        return getAllAssessments().any { getDateString(it.createdAt) == today }
    }

    fun getLatestAssessment(): FallAssessment? {
        // Chooses by timestamp, not list position, and returns null when no assessments exist.
        return getAllAssessments().maxByOrNull { it.createdAt }
    }

    fun computeRiskLevel(checkedCount: Int): String = when {
        // For example, 4 checks fail this test and pass the next, giving "中危", while 0 to 2 give
        // "低危".
        checkedCount >= 6 -> "高危"
        checkedCount >= 3 -> "中危"
        else -> "低危"
    }
}
