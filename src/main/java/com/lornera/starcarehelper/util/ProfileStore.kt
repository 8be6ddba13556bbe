/*
 * Keeps the family profile as separate string keys: one for each patient field and one for each
 * field of two emergency contacts, plus two boolean flags. Each getter returns an empty string
 * when nothing is stored, and each setter writes only its own key. A form must therefore save its
 * fields one by one. The flags are independent of the fields: saving fields never sets
 * profile_filled. No method here clears either flag once it is marked.
 */
package com.lornera.starcarehelper.util

/**
 * 家庭信息持久化存储，使用 MMKV 保存患者的个人资料和紧急联系人信息。
 */
object ProfileStore {

    /**
     * Both flag keys are read as booleans that default to false, so a fresh install shows the
     * guide and treats the profile as unfilled.
     */
    private const val KEY_GUIDE_DISMISSED = "profile_guide_dismissed"
    private const val KEY_PROFILE_FILLED = "profile_filled"

    /**
     * Every profile and contact getter defaults to "", so a stored empty value and a key that was
     * never written look the same to callers.
     */
    private const val KEY_NAME = "profile_name"
    private const val KEY_AGE = "profile_age"
    private const val KEY_GENDER = "profile_gender"
    private const val KEY_MEDICAL_HISTORY = "profile_medical_history"
    private const val KEY_ALLERGIES = "profile_allergies"
    private const val KEY_BLOOD_TYPE = "profile_blood_type"
    private const val KEY_ADDRESS = "profile_address"
    private const val KEY_HOSPITAL = "profile_hospital"

    /**
     * Contact 1 is split across three keys, so saving a name without a phone leaves the phone
     * reading "".
     */
    private const val KEY_C1_NAME = "profile_c1_name"
    private const val KEY_C1_RELATION = "profile_c1_relation"
    private const val KEY_C1_PHONE = "profile_c1_phone"

    /**
     * Contact 2 uses its own c2 keys, so the two contacts never overwrite each other.
     */
    private const val KEY_C2_NAME = "profile_c2_name"
    private const val KEY_C2_RELATION = "profile_c2_relation"
    private const val KEY_C2_PHONE = "profile_c2_phone"

    // ── 引导状态 ──────────────────────────────────────────

    fun isGuideDismissed(): Boolean = MMKVStore.getBoolean(KEY_GUIDE_DISMISSED, false)
    /**
     * One-way flag: no method in this object resets it.
     */
    fun markGuideDismissed() { MMKVStore.putBoolean(KEY_GUIDE_DISMISSED, true) }

    fun isProfileFilled(): Boolean = MMKVStore.getBoolean(KEY_PROFILE_FILLED, false)
    /**
     * Sets the flag without checking whether any profile field actually holds a value.
     */
    fun markProfileFilled() { MMKVStore.putBoolean(KEY_PROFILE_FILLED, true) }

    // ── 个人资料 ──────────────────────────────────────────

    fun getName(): String = MMKVStore.getString(KEY_NAME, "")
    fun setName(value: String) { MMKVStore.putString(KEY_NAME, value) }

    fun getAge(): String = MMKVStore.getString(KEY_AGE, "")
    /**
     * Age is stored as text, and no number, range or format check is made here.
     */
    fun setAge(value: String) { MMKVStore.putString(KEY_AGE, value) }

    fun getGender(): String = MMKVStore.getString(KEY_GENDER, "")
    fun setGender(value: String) { MMKVStore.putString(KEY_GENDER, value) }

    fun getMedicalHistory(): String = MMKVStore.getString(KEY_MEDICAL_HISTORY, "")
    fun setMedicalHistory(value: String) { MMKVStore.putString(KEY_MEDICAL_HISTORY, value) }

    fun getAllergies(): String = MMKVStore.getString(KEY_ALLERGIES, "")
    fun setAllergies(value: String) { MMKVStore.putString(KEY_ALLERGIES, value) }

    fun getBloodType(): String = MMKVStore.getString(KEY_BLOOD_TYPE, "")
    fun setBloodType(value: String) { MMKVStore.putString(KEY_BLOOD_TYPE, value) }

    fun getAddress(): String = MMKVStore.getString(KEY_ADDRESS, "")
    fun setAddress(value: String) { MMKVStore.putString(KEY_ADDRESS, value) }

    fun getHospital(): String = MMKVStore.getString(KEY_HOSPITAL, "")
    fun setHospital(value: String) { MMKVStore.putString(KEY_HOSPITAL, value) }

    // ── 联系人 1 ──────────────────────────────────────────

    fun getContact1Name(): String = MMKVStore.getString(KEY_C1_NAME, "")
    fun setContact1Name(value: String) { MMKVStore.putString(KEY_C1_NAME, value) }

    fun getContact1Relation(): String = MMKVStore.getString(KEY_C1_RELATION, "")
    fun setContact1Relation(value: String) { MMKVStore.putString(KEY_C1_RELATION, value) }

    fun getContact1Phone(): String = MMKVStore.getString(KEY_C1_PHONE, "")
    fun setContact1Phone(value: String) { MMKVStore.putString(KEY_C1_PHONE, value) }

    // ── 联系人 2 ──────────────────────────────────────────

    fun getContact2Name(): String = MMKVStore.getString(KEY_C2_NAME, "")
    fun setContact2Name(value: String) { MMKVStore.putString(KEY_C2_NAME, value) }

    fun getContact2Relation(): String = MMKVStore.getString(KEY_C2_RELATION, "")
    fun setContact2Relation(value: String) { MMKVStore.putString(KEY_C2_RELATION, value) }

    fun getContact2Phone(): String = MMKVStore.getString(KEY_C2_PHONE, "")
    fun setContact2Phone(value: String) { MMKVStore.putString(KEY_C2_PHONE, value) }
}
