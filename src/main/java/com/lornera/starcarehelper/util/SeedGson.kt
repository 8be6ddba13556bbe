/*
 * Parses lesson lists from JSON with a Gson instance that uses a lenient Lesson deserializer.
 * lessonsFrom hands each array element to LessonDeserializer. It reads scalar fields with
 * defaults, passes the blocks array back to the same gson, and maps blocks by hand if that fails.
 * Any failure during lessonsFrom gives an empty list.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * 课程数据的 Gson 工具，通过自定义反序列化器构造 Lesson。
 */
object SeedGson {

    private class LessonDeserializer : JsonDeserializer<LessonStore.Lesson> {
        override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): LessonStore.Lesson {
            // Inside lessonsFrom, this exception is caught there, so one non-object element
            // empties the whole result.
            if (json == null || !json.isJsonObject) throw JsonParseException("Lesson must be a JSON object")
            val obj = json.asJsonObject
            // A missing, null or blank coverIcon or coverColor gets its default. readTime falls
            // back to 5 only when it is missing or null; a non-numeric readTime throws.
            return LessonStore.Lesson(
                id = str(obj, "id"),
                category = str(obj, "category"),
                coverIcon = str(obj, "coverIcon").ifBlank { "ico_lesson_chronic" },
                coverColor = str(obj, "coverColor").ifBlank { "#F3E8FB" },
                readTime = obj.get("readTime")?.takeIf { !it.isJsonNull }?.asInt ?: 5,
                title = str(obj, "title"),
                summary = str(obj, "summary"),
                blocks = parseBlocks(obj.get("blocks"))
            )
        }

        /**
         * A number is read as its text, so 3 becomes "3". An object or array value throws.
         */
        private fun str(obj: JsonObject, key: String) = obj.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

        private fun parseBlocks(el: JsonElement?): List<LessonStore.Block> {
            if (el == null || !el.isJsonArray) return emptyList()
            // Blocks have no registered adapter, so Gson maps them by reflection after
            // re-serializing the element to text.
            return try { gson.fromJson<List<LessonStore.Block>>(el.toString(), blockListType) ?: emptyList() } catch (_: Exception) {
                // Unlike str, these reads don't check for JSON null, so a null field or a
                // non-object element throws here and reaches the caller.
                el.asJsonArray.map { e ->
                    val b = e.asJsonObject
                    LessonStore.Block(
                        type = b.get("type")?.asString ?: "paragraph",
                        text = b.get("text")?.asString ?: "",
                        image = b.get("image")?.asString ?: ""
                    )
                }
            }
        }
    }

    /**
     * The deserializer reads gson and blockListType only when it runs, after this object has
     * finished initializing.
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(LessonStore.Lesson::class.java, LessonDeserializer())
        .create()

    private val lessonsListType: Type = object : TypeToken<List<LessonStore.Lesson>>() {}.type
    private val blockListType: Type = object : TypeToken<List<LessonStore.Block>>() {}.type

    /**
     * Reified, so callers get the full generic Type; for example, listTypeOf<Block>() gives
     * List<Block> for fromJson.
     */
    inline fun <reified T> typeOf(): Type = object : TypeToken<T>() {}.type
    inline fun <reified T> listTypeOf(): Type = object : TypeToken<List<T>>() {}.type

    fun lessonsFrom(json: String): List<LessonStore.Lesson> = try {
        gson.fromJson(json, lessonsListType) ?: emptyList()
    } catch (_: Exception) { emptyList() }
}
