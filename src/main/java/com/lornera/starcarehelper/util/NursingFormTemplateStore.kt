/*
 * Reads the template list from the bundled asset file once and keeps it in memory for the rest of
 * the process; getById searches that cached list.
 */
package com.lornera.starcarehelper.util

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 护理单模板加载器
 * 从 assets/nursing_form_templates.json 读取模板定义
 */
object NursingFormTemplateStore {

    private var cache: List<FormTemplate>? = null

    /** 从 assets 加载模板 */
    fun load(context: Context): List<FormTemplate> {
        // After the first load the asset is never read again, and the context passed on later
        // calls is ignored.
        if (cache != null) return cache!!
        val json = context.assets.open("nursing_form_templates.json")
            .bufferedReader()
            .use { it.readText() }
        val type = object : TypeToken<List<FormTemplate>>() {}.type
        cache = Gson().fromJson(json, type) ?: emptyList()
        return cache!!
    }

    /** 按 ID 获取模板 */
    fun getById(context: Context, id: String): FormTemplate? {
        // Returns the first template whose id matches, or null if none does.
        return load(context).find { it.id == id }
    }
}
