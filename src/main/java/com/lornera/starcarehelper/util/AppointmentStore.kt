/*
 * Stores follow-up appointments in MMKVStore as a JSON array, deserialized with Gson on every
 * read. addAppointment reads the current list, inserts at index 0 and writes the whole array back,
 * so each add costs a full read and a full write.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/**
 * 复诊预约存储：JSON 列表存于 MMKV（key="appointment_list"），最新在前。
 */
object AppointmentStore {

    private const val KEY_APPOINTMENT_LIST = "appointment_list"

    /**
     * @param date 就诊日期（yyyy-MM-dd）
     */
    data class Appointment(
        val id: String = UUID.randomUUID().toString(),
        val hospital: String = "",
        val department: String = "",
        val doctor: String = "",
        val date: String,
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    )

    fun getAllAppointments(): List<Appointment> {
        val json = MMKVStore.getString(KEY_APPOINTMENT_LIST, "[]")
        // Corrupt JSON or a stored "null" reads as an empty list.
        return try {
            val type = object : TypeToken<List<Appointment>>() {}.type
            Gson().fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addAppointment(item: Appointment) {
        // Newest-first order comes only from the insert position. Nothing here sorts by createdAt.
        val list = getAllAppointments().toMutableList()
        list.add(0, item) // 最新的放在最前面
        MMKVStore.putString(KEY_APPOINTMENT_LIST, Gson().toJson(list))
    }
}
