/*
 * Records in one boolean whether the privacy policy was agreed; it reads false until markAgreed
 * runs, and reset removes the key so it reads false again.
 */
package com.lornera.starcarehelper.util

/**
 * 隐私协议同意状态记录：用于记录用户是否已同意隐私政策
 */
object PrivacyPrefs {

    private const val KEY_PRIVACY_AGREED = "is_privacy_agreed"

    /** 检查用户是否已同意隐私政策 */
    fun isAgreed(): Boolean = MMKVStore.getBoolean(KEY_PRIVACY_AGREED, false)

    /** 标记用户已同意隐私政策 */
    fun markAgreed() {
        MMKVStore.putBoolean(KEY_PRIVACY_AGREED, true)
    }

    /** 重置隐私协议同意状态 */
    fun reset() {
        MMKVStore.remove(KEY_PRIVACY_AGREED)
    }
}
