/*
 * Holds the schedule screen's state as LiveData: an eight-day strip starting today, each day
 * labelled with its stored shifts, plus the chosen date, the chosen shift and a header stats line.
 * The view picks a date by list position and a shift by enum value. saveSchedule writes to
 * ScheduleStore and rebuilds the strip so the status text updates. statsText stays empty until
 * refreshStatsFromStore is called.
 */
package com.lornera.starcarehelper.ui.main.schedule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.ScheduleStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 排班页状态：从今天起 8 天的日期、选中的日期与班次、统计文字。
 */
class ScheduleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The same yyyy-MM-dd pattern builds the day labels and the saved date, so saveSchedule can
     * find the saved day again by string equality.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private val _days = MutableLiveData(buildDays())
    val days: LiveData<List<DayItem>> = _days

    private val _selectedDate = MutableLiveData<Calendar?>(null)
    val selectedDate: LiveData<Calendar?> = _selectedDate

    private val _selectedShift = MutableLiveData<ShiftType?>(null)
    val selectedShift: LiveData<ShiftType?> = _selectedShift

    private val _statsText = MutableLiveData("")
    val statsText: LiveData<String> = _statsText

    private fun buildDays(): List<DayItem> {
        val cal = Calendar.getInstance()
        // Each day is a clone of today's Calendar moved forward by i days, so i = 0 is today and i
        // = 7 is a week later. DAY_OF_YEAR carries over month and year ends.
        return (0 until DAY_COUNT).map { i ->
            val day = cal.clone() as Calendar
            day.add(Calendar.DAY_OF_YEAR, i)
            val label = dateFormat.format(day.time)
            val schedules = ScheduleStore.getSchedulesForDate(label)
            val status = if (schedules.isEmpty()) {
                getApplication<Application>().getString(R.string.schedule_unscheduled)
            } else {
                // Several schedules on one day join into a single status string, in the order
                // ScheduleStore returns them, separated by " · ".
                schedules.joinToString(" · ") { ScheduleStore.normalizeShiftLabel(it.shift) }
            }
            DayItem(day, label, i == 0, status)
        }
    }

    fun pickDate(position: Int) {
        // A position outside the list clears the selection to null instead of throwing.
        _selectedDate.value = _days.value?.getOrNull(position)?.calendar
    }

    fun pickShift(shift: ShiftType) {
        _selectedShift.value = shift
    }

    /** @return 保存成功时为（日期, 班次名），未选日期或班次时为 null */
    fun saveSchedule(name: String, notes: String): Pair<String, String>? {
        val date = _selectedDate.value ?: return null
        val shift = _selectedShift.value ?: return null
        val dateLabel = dateFormat.format(date.time)
        ScheduleStore.addSchedule(
            ScheduleStore.ScheduleItem(date = dateLabel, shift = shift.label, caregiverName = name, note = notes)
        )
        // The rebuilt list holds new Calendar objects, so the next line re-points the selection at
        // the matching new item by its date label.
        _days.value = buildDays()
        _selectedDate.value = _days.value?.firstOrNull { it.dateLabel == dateLabel }?.calendar
        refreshStatsFromStore()
        return dateLabel to shift.label
    }

    fun refreshStatsFromStore() {
        _statsText.value = getApplication<Application>().getString(
            R.string.schedule_header_stats,
            ScheduleStore.getTodayScheduleCount(),
            ScheduleStore.getAllSchedules().size
        )
    }

    companion object {
        private const val DAY_COUNT = 8
    }
}
