package com.lornera.starcarehelper.util

/**
 * 评分依据项目
 */
data class ScoreBasisItem(
    val title: String,        // 项目标题
    val detail: String,       // 详细说明
    val targetActivity: String    // 跳转目标
)
