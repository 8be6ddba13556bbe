/*
 * Stores confirmed drug pairs as one comma-joined MMKVStore string: confirm reads, adds and
 * rewrites it, isConfirmed splits and checks it; defaults is never stored.
 */
package com.lornera.starcarehelper.util

/** 药物相互作用 MMKV 存储 */
object MedInteractionStore {
    private const val KEY = "med_interaction_confirm"

    fun defaults(): List<MedInteraction> = listOf(
        MedInteraction("阿司匹林", "华法林", "可能增加出血风险，需遵医嘱", false),
        MedInteraction("二甲双胍", "造影剂", "检查前后需暂停并复测肾功能", false),
    )

    fun isConfirmed(pair: String): Boolean {
        val set = MMKVStore.getString(KEY, "").split(",")
        return set.contains(pair)
    }

    fun confirm(pair: String) {
        // Blank entries are dropped and the set removes duplicates.
        val set = MMKVStore.getString(KEY, "").split(",").filter { it.isNotBlank() }.toMutableSet()
        set.add(pair)
        MMKVStore.putString(KEY, set.joinToString(","))
    }
}
