package com.lornera.starcarehelper.util

/**
 * 护工考核依据项目
 */
data class ScoreBasisItem(
    val title: String,        // 项目标题
    val detail: String,       // 详细说明
    val targetActivity: String    // 跳转目标
)
