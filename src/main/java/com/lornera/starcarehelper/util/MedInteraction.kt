package com.lornera.starcarehelper.util

/** 药物相互作用提醒 */
data class MedInteraction(
    val drugA: String,
    val drugB: String,
    val hint: String,
    val confirmed: Boolean = false,
)
