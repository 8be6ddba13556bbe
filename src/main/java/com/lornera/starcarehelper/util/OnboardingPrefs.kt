/*
 * Records in one boolean whether the feature onboarding is finished; it reads false until
 * markCompleted runs.
 */
package com.lornera.starcarehelper.util

/**
 * 引导状态记录：用于保存功能引导是否已完成
 */
object OnboardingPrefs {

    private const val KEY_DONE = "feature_onboarding_completed"

    /** 检查引导是否已完成 */
    fun isCompleted(): Boolean = MMKVStore.getBoolean(KEY_DONE, false)

    /** 标记引导已完成 */
    fun markCompleted() {
        MMKVStore.putBoolean(KEY_DONE, true)
    }
}
