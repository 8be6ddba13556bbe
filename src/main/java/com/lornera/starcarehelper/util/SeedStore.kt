/*
 * Loads lessons.json from assets into LessonStore. seedAllIfNeeded runs the load once, guarded by
 * a boolean flag. refreshLessonsIfAssetUpdated re-reads the asset on every call and reloads when
 * its String.hashCode differs from the stored one.
 */
package com.lornera.starcarehelper.util

import android.content.Context

/**
 * 首次启动时把 assets 里的课程写入 LessonStore；资产内容变了（应用更新）时重新载入。
 */
object SeedStore {

    private const val ASSET_LESSONS = "lessons.json"
    private const val KEY_SEEDED = "seed_done"
    private const val KEY_LESSONS_HASH = "seed_lessons_hash"

    fun seedAllIfNeeded(context: Context) {
        if (MMKVStore.getBoolean(KEY_SEEDED, false)) return
        loadLessons(readAsset(context))
        MMKVStore.putBoolean(KEY_SEEDED, true)
    }

    fun refreshLessonsIfAssetUpdated(context: Context) {
        val json = readAsset(context)
        if (json.hashCode().toString() != MMKVStore.getString(KEY_LESSONS_HASH, "")) loadLessons(json)
    }

    private fun loadLessons(json: String) {
        LessonStore.save(SeedGson.lessonsFrom(json))
        // Storing the hash here means the first seed also sets the baseline, so a later refresh
        // with an unchanged asset skips the reload.
        MMKVStore.putString(KEY_LESSONS_HASH, json.hashCode().toString())
    }

    private fun readAsset(context: Context): String =
        context.assets.open(ASSET_LESSONS).bufferedReader().use { it.readText() }
}
