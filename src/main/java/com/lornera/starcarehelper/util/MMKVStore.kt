/*
 * Thin wrapper over one private SharedPreferences file that every store reads and writes through.
 * Writes use apply, so they update memory at once and reach disk asynchronously.
 */
package com.lornera.starcarehelper.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 键值存储：所有 *Store 都经由这里读写。
 * MMKV 只带 Android 原生库，宿主里无法加载，所以用 SharedPreferences 保存同样的键值。
 * 使用前由 Application.onCreate 调用 init。
 */
object MMKVStore {

    private const val FILE_NAME = "starcare_store"
    /**
     * Calling any method before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Also falls back to defaultValue when the stored value is null.
     */
    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    fun putString(key: String, value: String) { prefs.edit().putString(key, value).apply() }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }

    fun remove(key: String) { prefs.edit().remove(key).apply() }
}
