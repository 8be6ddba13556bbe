/*
 * Maps mood words between the strings stored in records and localized string resources. `all`
 * lists the six selectable words with the value each one stores. The lookup map also sends five
 * older words to existing resources, so older records still show current labels.
 */
package com.lornera.starcarehelper.util

import android.content.Context
import com.lornera.starcarehelper.R

object MoodWordCatalog {
    data class Word(val labelRes: Int, val storeValue: String)

    val all: List<Word> = listOf(
        Word(R.string.mood_word_settled, "平静"),
        Word(R.string.mood_word_relaxed, "愉快"),
        Word(R.string.mood_word_weary, "疲累"),
        Word(R.string.mood_word_worried, "焦虑"),
        Word(R.string.mood_word_down, "低落"),
        Word(R.string.mood_word_bright, "敞亮")
    )

    private val legacyToLabelRes: Map<String, Int> = mapOf(
        "平静" to R.string.mood_word_settled,
        "愉快" to R.string.mood_word_relaxed,
        "疲累" to R.string.mood_word_weary,
        "焦虑" to R.string.mood_word_worried,
        "低落" to R.string.mood_word_down,
        "敞亮" to R.string.mood_word_bright,
        "安稳" to R.string.mood_word_settled,
        "舒坦" to R.string.mood_word_relaxed,
        "没劲" to R.string.mood_word_weary,
        "发慌" to R.string.mood_word_worried,
        "闷闷的" to R.string.mood_word_down
    )

    fun displayForStored(context: Context, stored: String?): String {
        /**
         * A null or blank value shows the pending-status string.
         */
        if (stored.isNullOrBlank()) return context.getString(R.string.nursing_status_pending)
        val labelRes = legacyToLabelRes[stored]
        /**
         * A stored word that is not in the map is shown as it is.
         */
        return if (labelRes != null) context.getString(labelRes) else stored
    }

    fun storeValueForLabel(context: Context, labelRes: Int): String? {
        // Returns null when labelRes is not one of the six words in `all`.
        return all.firstOrNull { it.labelRes == labelRes }?.storeValue
    }

    /**
     * Also resolves the older words; for example, "发慌" gives mood_word_worried.
     */
    fun labelResForStored(stored: String?): Int? = stored?.let { legacyToLabelRes[it] }
}
