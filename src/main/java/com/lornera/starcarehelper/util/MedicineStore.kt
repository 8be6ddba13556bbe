/*
 * Keeps a medicine list and medication check-ins as JSON strings in MMKVStore, loading and
 * rewriting the whole list with Gson on every call. Each medicine has four period flags. Their
 * labels, ordered by PERIOD_ORDER, key both today's check-in list and a separate list of dated
 * check-ins. Today's list is tied to a stored date and is emptied the first time it is touched on
 * a new day, so ensureTodayCheckins runs before each read or write of it. The counters match
 * check-ins against the current medicine ids, and the adherence method compares dated check-ins
 * over a window of days with the flags.
 */
package com.lornera.starcarehelper.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object MedicineStore {

    private const val KEY_MEDICINE_LIST = "medicine_list"
    private const val KEY_MEDICATION_CHECKIN_DATE = "medication_checkin_date"
    private const val KEY_MEDICATION_CHECKIN_LIST = "medication_checkin_list"

    /**
     * The id is what check-ins refer to. deleteMedicine leaves those check-ins in storage, and the
     * counters filter them out by id.
     */
    data class MedicineItem(
        val id: String = UUID.randomUUID().toString(),
        val name: String,
        val dosage: String = "",
        val periodMorning: Boolean = false,
        val periodNoon: Boolean = false,
        val periodEvening: Boolean = false,
        val periodNight: Boolean = false,
        val days: String = "",
        val notes: String = "",
        val createdAt: Long = System.currentTimeMillis()
    ) {
        /**
         * Labels follow the fixed flag order, so a medicine with periodMorning and periodNight
         * gives two labels in that order.
         */
        fun periods(): List<String> =
            buildList {
                if (periodMorning) add("早晨")
                if (periodNoon) add("午间")
                if (periodEvening) add("晚间")
                if (periodNight) add("睡前")
            }

        /**
         * Today's check-ins are loaded once and each period is paired with whether a checked entry
         * exists for it. A missing entry and an unchecked entry both give false.
         */
        fun getAllPeriodsWithStatus(): List<Pair<String, Boolean>> {
            val checks = getTodayCheckins()
            return periods().map { period ->
                period to checks.any { it.medicineId == id && it.period == period && it.checked }
            }
        }
    }

    data class MedicationCheckin(
        val medicineId: String,
        val period: String,
        val checked: Boolean = false
    )

    fun getMedicineList(): List<MedicineItem> {
        /**
         * A missing key reads as "[]". Malformed JSON or a null parse falls back to an empty list.
         */
        val json = MMKVStore.getString(KEY_MEDICINE_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicineItem>>() {}.type
            Gson().fromJson<List<MedicineItem>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun addMedicine(item: MedicineItem) {
        // Read-modify-write of the whole list. No check is made for a duplicate id.
        val list = getMedicineList().toMutableList()
        list.add(item)
        saveList(list)
    }

    fun deleteMedicine(id: String) {
        val list = getMedicineList().toMutableList()
        // Removes every entry with this id. An unknown id leaves the list unchanged, but the list
        // is still saved.
        list.removeAll { it.id == id }
        saveList(list)
    }

    private fun saveList(list: List<MedicineItem>) {
        MMKVStore.putString(KEY_MEDICINE_LIST, Gson().toJson(list))
    }

    /** 获取待提醒时段列表（去重排序） */
    fun getPendingPeriods(): List<String> {
        val allPeriods = mutableListOf<String>()
        getMedicineList().forEach { m ->
            allPeriods.addAll(m.periods())
        }
        // Example: A with morning and evening plus B with evening and night gives four labels,
        // which become three after distinct and are then sorted by their position in PERIOD_ORDER.
        val unique = allPeriods.distinct()
        return unique.sortedBy { PERIOD_ORDER.indexOf(it) }
    }

    fun hasMedicines(): Boolean = getMedicineList().isNotEmpty()

    /**
     * Sets the sort order for getPendingPeriods. A label not in this list gets index -1 and would
     * sort first.
     */
    private val PERIOD_ORDER = listOf("早晨", "午间", "晚间", "睡前")

    // ── 服药打卡 ──

    private fun getTodayDateString(): String {
        // Uses the default locale and time zone, so the day boundary follows local time. The same
        // pattern is used for the dated check-in window.
        return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            .format(java.util.Date())
    }

    private fun ensureTodayCheckins() {
        val today = getTodayDateString()
        val savedDate = MMKVStore.getString(KEY_MEDICATION_CHECKIN_DATE, "")
        // On the first call of a new day, or when no date is stored yet, the date is recorded and
        // today's list is reset. Earlier days' entries are dropped, not kept.
        if (savedDate != today) {
            MMKVStore.putString(KEY_MEDICATION_CHECKIN_DATE, today)
            MMKVStore.putString(KEY_MEDICATION_CHECKIN_LIST, "[]")
        }
    }

    fun getTodayCheckins(): List<MedicationCheckin> {
        ensureTodayCheckins()
        val json = MMKVStore.getString(KEY_MEDICATION_CHECKIN_LIST, "[]")
        return try {
            val type = object : TypeToken<List<MedicationCheckin>>() {}.type
            Gson().fromJson<List<MedicationCheckin>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun saveTodayCheckins(list: List<MedicationCheckin>) {
        ensureTodayCheckins()
        MMKVStore.putString(KEY_MEDICATION_CHECKIN_LIST, Gson().toJson(list))
    }

    fun toggleCheckin(medicineId: String, period: String) {
        ensureTodayCheckins()
        val list = getTodayCheckins().toMutableList()
        // The first toggle adds a checked entry, and later toggles flip it. An unchecked entry
        // stays in the list rather than being removed.
        val idx = list.indexOfFirst { it.medicineId == medicineId && it.period == period }
        if (idx >= 0) {
            list[idx] = list[idx].copy(checked = !list[idx].checked)
        } else {
            list.add(MedicationCheckin(medicineId, period, true))
        }
        saveTodayCheckins(list)
    }

    fun isPeriodChecked(medicineId: String, period: String): Boolean {
        return getTodayCheckins().any { it.medicineId == medicineId && it.period == period && it.checked }
    }

    /**
     * Counts period slots, not medicines: one medicine with three periods and one checked gives 3
     * - 1 = 2.
     */
    fun getTodayPendingMedicineCount(): Int {
        // getTodayTotalCount is 0 with no medicines, and getTodayCheckedCount leaves out entries
        // of deleted medicines. The result is still clamped at zero.
        return maxOf(0, getTodayTotalCount() - getTodayCheckedCount())
    }

    fun isTodayAllChecked(): Boolean {
        // Without this guard an empty list would count as all checked, because the pending count
        // would be 0.
        if (!hasMedicines()) return false
        return getTodayPendingMedicineCount() == 0
    }

    /** Entries left behind by a deleted medicine are not counted. */
    fun getTodayCheckedCount(): Int {
        val ids = getMedicineList().map { it.id }
        return getTodayCheckins().count { it.checked && it.medicineId in ids }
    }

    fun getTodayTotalCount(): Int {
        if (!hasMedicines()) return 0
        // Each true flag adds one slot, the same count that periods() would return.
        return getMedicineList().sumOf { m ->
            listOf(m.periodMorning, m.periodNoon, m.periodEvening, m.periodNight).count { it }
        }
    }

    // ── 服药依从性 ──

    data class DailyCheckin(
        val medicineId: String,
        val period: String,
        val date: String,
        val checked: Boolean = false
    )

    private const val KEY_MEDICATION_DAILY_CHECKIN_MAP = "medication_daily_checkin_map"

    /**
     * Every date for every medicine shares this one JSON list. It gains an entry for each new
     * medicine, date and period triple and is not pruned here.
     */
    private fun loadAllDailyCheckins(): MutableList<DailyCheckin> {
        val json = MMKVStore.getString(KEY_MEDICATION_DAILY_CHECKIN_MAP, "[]")
        return try {
            val type = object : TypeToken<MutableList<DailyCheckin>>() {}.type
            Gson().fromJson<MutableList<DailyCheckin>>(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun saveAllDailyCheckins(list: List<DailyCheckin>) {
        MMKVStore.putString(KEY_MEDICATION_DAILY_CHECKIN_MAP, Gson().toJson(list))
    }

    fun isDatePeriodChecked(medicineId: String, date: String, period: String): Boolean {
        return loadAllDailyCheckins().any {
            it.medicineId == medicineId && it.date == date && it.period == period && it.checked
        }
    }

    /** @return 打卡后是否已勾选 */
    fun toggleDatePeriodCheckin(medicineId: String, date: String, period: String): Boolean {
        val list = loadAllDailyCheckins()
        val idx = list.indexOfFirst {
            it.medicineId == medicineId && it.date == date && it.period == period
        }
        // Works like toggleCheckin but is also keyed by date, and it returns the new state to the
        // caller.
        val nowChecked = if (idx >= 0) {
            val newVal = !list[idx].checked
            list[idx] = list[idx].copy(checked = newVal)
            newVal
        } else {
            list.add(DailyCheckin(medicineId, period, date, true))
            true
        }
        saveAllDailyCheckins(list)
        return nowChecked
    }

    /** 计算最近 N 天总服药依从率（天数内全部应服 vs 全部已服） */
    fun adherencePercentForLastDays(days: Int): Int {
        val list = getMedicineList()
        if (list.isEmpty()) return 0

        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val cal = java.util.Calendar.getInstance()

        var totalRequired = 0
        val dates = mutableListOf<String>()
        // Collects today and the previous days - 1 dates, newest first. A days value of zero or
        // less leaves dates empty, and the method then returns 0 below.
        for (i in 0 until days) {
            val dateStr = sdf.format(cal.time)
            dates.add(dateStr)
            cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
        }

        // Every day in the window uses the current medicines and flags, so a medicine added
        // yesterday still counts as required on each day of the window.
        for (dateStr in dates) {
            for (m in list) {
                totalRequired += listOf(
                    m.periodMorning, m.periodNoon, m.periodEvening, m.periodNight
                ).count { it }
            }
        }
        if (totalRequired == 0) return 0

        val loaded = loadAllDailyCheckins()
        // Only checked entries whose date falls inside the window count, and only for medicines
        // still in the list.
        val ids = list.map { it.id }
        val totalChecked = loaded.count { it.checked && it.date in dates && it.medicineId in ids }
        // Integer division floors the result. Medicines with 2 and 1 periods over 7 days require
        // 21 doses, and 14 checked gives 1400 / 21 = 66. Checked entries for periods no longer
        // flagged can push the ratio past 100, which the clamp caps.
        return (totalChecked * 100 / totalRequired).coerceIn(0, 100)
    }
}
