/*
 * Holds the lesson catalog as one JSON array in MMKVStore. save writes it with plain Gson, and get
 * parses it back through SeedGson.lessonsFrom.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson

/**
 * 照护课程存储：SeedStore 从 assets/lessons.json 载入，读时经 SeedGson 补齐缺省字段。
 */
object LessonStore {

    private const val KEY_LESSON_LIST = "lesson_list"

    /**
     * Every property has a default, so Block() is a paragraph with empty text and no image.
     */
    data class Block(
        val type: String = "paragraph",
        val text: String = "",
        val image: String = ""
    )

    data class Lesson(
        val id: String,
        val category: String,
        val coverIcon: String,
        val coverColor: String,
        val readTime: Int,
        val title: String,
        val summary: String,
        val blocks: List<Block>
    )

    fun save(lessons: List<Lesson>) {
        MMKVStore.putString(KEY_LESSON_LIST, Gson().toJson(lessons))
    }

    fun get(): List<Lesson> = SeedGson.lessonsFrom(MMKVStore.getString(KEY_LESSON_LIST, "[]"))
}
