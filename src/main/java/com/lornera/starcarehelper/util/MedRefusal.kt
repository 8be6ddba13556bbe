package com.lornera.starcarehelper.util

/** 拒服记录模型 */
data class MedRefusal(
    val id: String,
    val medName: String,
    val reason: String,
    val at: Long,
)
