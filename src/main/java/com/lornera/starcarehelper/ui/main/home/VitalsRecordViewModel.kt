/*
 * Holds the vitals screen state: the selected type, last-7-days data for blood pressure and
 * glucose, and the history list for the selected type, all read from VitalsStore. Adding or
 * deleting writes to the store first and then reloads every LiveData from it, so the state mirrors
 * the store instead of being patched. buildChartDataJson reads the cached 7-day maps, so it
 * returns "[]" until loadAll has run.
 */
package com.lornera.starcarehelper.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson
import com.lornera.starcarehelper.util.VitalsStore

/**
 * VitalsRecordViewModel：血压/血糖趋势图 + 记录 ViewModel
 */
class VitalsRecordViewModel : ViewModel() {

    /**
     * Starts as "bp", so history loaded before any setType call shows blood pressure.
     */
    private val _currentType = MutableLiveData("bp")
    val currentType: LiveData<String> = _currentType

    private val _last7DaysBp = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysBp: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysBp

    private val _last7DaysGlucose = MutableLiveData<Map<String, VitalsStore.VitalItem?>>(emptyMap())
    val last7DaysGlucose: LiveData<Map<String, VitalsStore.VitalItem?>> = _last7DaysGlucose

    private val _history = MutableLiveData<List<VitalsStore.VitalItem>>(emptyList())
    val history: LiveData<List<VitalsStore.VitalItem>> = _history

    fun loadAll() {
        _last7DaysBp.value = VitalsStore.getLast7DaysByType("bp")
        _last7DaysGlucose.value = VitalsStore.getLast7DaysByType("glucose")
        loadHistory()
    }

    private fun loadHistory() {
        val type = _currentType.value ?: "bp"
        _history.value = VitalsStore.getHistoryByType(type)
    }

    fun setType(type: String) {
        // Selecting the current type again skips both the LiveData update and the store read.
        if (_currentType.value == type) return
        _currentType.value = type
        loadHistory()
    }

    fun addVital(item: VitalsStore.VitalItem) {
        VitalsStore.addVital(item)
        // Reloading everything keeps the chart maps and the history list in step with the store
        // after a write.
        loadAll()
    }

    fun deleteVital(id: String) {
        VitalsStore.deleteVital(id)
        loadAll()
    }

    /** 图表的原始数据（7 天，含 null） */
    fun buildChartDataJson(type: String): String {
        // Any type other than "bp" reads the glucose map.
        val data = if (type == "bp") _last7DaysBp.value else _last7DaysGlucose.value
        val list = data?.map { (date, item) ->
            val shortDate = date.takeLast(5)
            // A day with no record still produces an entry with null readings, so the list keeps
            // one slot per day in the map.
            if (item == null) {
                mapOf("date" to shortDate, "sys" to null, "dia" to null, "glucose" to null)
            } else {
                mapOf(
                    "date" to shortDate,
                    "sys" to item.systolic,
                    "dia" to item.diastolic,
                    "glucose" to item.glucose
                )
            }
        } ?: emptyList()
        return Gson().toJson(list)
    }
}
