/*
 * Lets a user pick one of the view model's days and a day or night shift, enter a caregiver name
 * and optional notes, and save that assignment through ScheduleViewModel. onCreate finds the
 * views, builds the date chips from the days the view model already holds, wires the clicks to the
 * view model, and then observes its LiveData. From then on the chip styles, the per-day list and
 * the stats text follow the view model's state. The per-day list reads saved assignments straight
 * from ScheduleStore. Chip views and days are matched by position, so both must come from the same
 * list in the same order.
 */
package com.lornera.starcarehelper.ui.main.schedule

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.main.home.HandoverActivity
import com.lornera.starcarehelper.util.MMKVStore
import com.lornera.starcarehelper.util.ScheduleStore
import java.text.SimpleDateFormat
import java.util.Locale

class ScheduleActivity : AppCompatActivity() {

    private val viewModel: ScheduleViewModel by viewModels()

    private lateinit var row1: LinearLayout
    private lateinit var row2: LinearLayout
    private lateinit var shiftDayChip: TextView
    private lateinit var shiftNightChip: TextView
    private lateinit var inputName: EditText
    private lateinit var inputNotes: EditText
    private lateinit var btnSave: TextView
    private lateinit var btnHandover: TextView
    private lateinit var statsText: TextView
    private lateinit var daysContainer: LinearLayout
    /**
     * Holds the chips in the same order as viewModel.days, so index i is the chip for day i.
     * refreshChipSelection relies on that order.
     */
    private val dateChipViews = mutableListOf<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        findViewById<View>(R.id.sched_back).setOnClickListener { finish() }

        row1 = findViewById(R.id.sched_date_chips_row1)
        row2 = findViewById(R.id.sched_date_chips_row2)
        shiftDayChip = findViewById(R.id.sched_shift_day)
        shiftNightChip = findViewById(R.id.sched_shift_night)
        inputName = findViewById(R.id.sched_input_name)
        inputNotes = findViewById(R.id.sched_input_notes)
        btnSave = findViewById(R.id.sched_btn_save)
        btnHandover = findViewById(R.id.sched_btn_handover)
        statsText = findViewById(R.id.schedule_stats)
        daysContainer = findViewById(R.id.sched_days_recycler)

        // The chips are built before the observers attach. The observers then restyle these chips
        // but never create them.
        buildDateChips()
        bindListeners()
        observeViewModel()
        migrateShiftKeysIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the stats from the store each time the screen returns to the foreground, not
        // only when it is first created.
        viewModel.refreshStatsFromStore()
    }

    private fun buildDateChips() {
        val days = viewModel.days.value.orEmpty()
        // When the view model has no days yet, this returns without building any chips.
        if (days.isEmpty()) return

        // Clearing the list and both rows first keeps the chip indices aligned with the days if
        // the chips are built again.
        dateChipViews.clear()
        row1.removeAllViews()
        row2.removeAllViews()

        days.forEachIndexed { index, day ->
            val chip = createDateChip(day, index)
            dateChipViews.add(chip)
            // The first four chips go in the top row, the rest in the second row.
            if (index < 4) row1.addView(chip) else row2.addView(chip)
        }
    }

    private fun createDateChip(day: DayItem, position: Int): TextView {
        return TextView(this).apply {
            // A width of 0 with weight 1 splits each row evenly, so four chips each take a quarter
            // of the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                resources.getDimensionPixelSize(R.dimen.date_chip_height),
                1f
            ).apply {
                // The first chip of each row, at 0 and 4, has no start margin.
                if (position % 4 > 0) marginStart = resources.getDimensionPixelSize(R.dimen.date_chip_gap)
            }
            gravity = Gravity.CENTER
            text = day.chipText()
            setTextColor(resources.getColor(R.color.chip_unselected_text, theme))
            setBackgroundResource(R.drawable.bg_date_chip_unselected)
            textSize = 13f
            isClickable = true
            isFocusable = true
            // Each chip captures its own position, so a click on the sixth chip sends index 5 to
            // pickDate.
            setOnClickListener { viewModel.pickDate(position) }
        }
    }

    private fun bindListeners() {
        shiftDayChip.setOnClickListener { viewModel.pickShift(ShiftType.DAY) }
        shiftNightChip.setOnClickListener { viewModel.pickShift(ShiftType.NIGHT) }

        btnSave.setOnClickListener {
            // The checks run in the order date, shift, name. Only the first missing one is
            // toasted, and nothing is saved.
            if (viewModel.selectedDate.value == null) {
                toast(R.string.schedule_toast_pick_date)
                return@setOnClickListener
            }
            if (viewModel.selectedShift.value == null) {
                toast(R.string.schedule_toast_pick_shift)
                return@setOnClickListener
            }
            // The name is trimmed, so a name of only spaces counts as empty. Notes are kept as
            // typed, even when blank.
            val name = inputName.text?.toString().orEmpty().trim()
            if (name.isEmpty()) {
                toast(R.string.schedule_toast_input_name)
                return@setOnClickListener
            }
            val notes = inputNotes.text?.toString().orEmpty()
            // On success saveSchedule returns a pair of date and shift labels. On null no toast is
            // shown and both inputs keep their text.
            viewModel.saveSchedule(name, notes)?.let { (dateLabel, shiftLabel) ->
                toast(getString(R.string.schedule_toast_saved, dateLabel, shiftLabel))
                inputName.setText("")
                inputNotes.setText("")
            }
        }

        btnHandover.setOnClickListener {
            startActivity(Intent(this, HandoverActivity::class.java))
        }
    }

    private fun observeViewModel() {
        // Every chip is restyled on each date change, so the previously selected chip is cleared
        // without being tracked.
        viewModel.selectedDate.observe(this) { refreshChipSelection() }
        viewModel.selectedShift.observe(this) { shift ->
            applyShiftStyle(shiftDayChip, shift == ShiftType.DAY)
            applyShiftStyle(shiftNightChip, shift == ShiftType.NIGHT)
        }
        // Each new days list rebuilds the per-day rows, but the date chips are not rebuilt here.
        viewModel.days.observe(this) { days -> renderDays(days) }
        viewModel.statsText.observe(this) { statsText.text = it }
    }

    private fun refreshChipSelection() {
        val days = viewModel.days.value.orEmpty()
        val selected = viewModel.selectedDate.value
        dateChipViews.forEachIndexed { index, chip ->
            val isSelected = index in days.indices && days[index].calendar == selected
            applyDateStyle(chip, isSelected)
        }
    }

    private fun renderDays(days: List<DayItem>) {
        // Removing the old rows first stops repeated emissions from stacking duplicate rows.
        daysContainer.removeAllViews()
        days.forEach { day ->
            val row = LayoutInflater.from(this)
                .inflate(R.layout.item_schedule_day, daysContainer, false)
            val dateText = row.findViewById<TextView>(R.id.day_card_date)
            val badge = row.findViewById<TextView>(R.id.day_card_today_badge)
            val status = row.findViewById<TextView>(R.id.day_card_status)

            // Formats the date as month-day with leading zeros, so 5 March becomes 03-05.
            dateText.text = SimpleDateFormat("MM-dd", Locale.CHINA).format(day.calendar.time)
            badge.isVisible = day.isToday

            // Saved schedules are looked up by dateLabel, not by the Calendar used for display.
            val schedules = ScheduleStore.getSchedulesForDate(day.dateLabel)
            status.text = if (schedules.isEmpty()) {
                getString(R.string.schedule_unscheduled)
            } else {
                // Two schedules on one day give "shift name · shift name", with each shift label
                // normalized by ScheduleStore.
                schedules.joinToString(" · ") { s ->
                    "${ScheduleStore.normalizeShiftLabel(s.shift)} ${s.caregiverName}"
                }
            }
            daysContainer.addView(row)
        }
    }

    private fun applyDateStyle(chip: TextView, selected: Boolean) {
        if (selected) {
            chip.setBackgroundResource(R.drawable.bg_date_chip_selected)
            chip.setTextColor(resources.getColor(R.color.chip_selected_text, theme))
        } else {
            chip.setBackgroundResource(R.drawable.bg_date_chip_unselected)
            chip.setTextColor(resources.getColor(R.color.chip_unselected_text, theme))
        }
    }

    private fun applyShiftStyle(chip: TextView, selected: Boolean) {
        if (selected) {
            chip.setBackgroundResource(R.drawable.bg_shift_chip_selected)
            chip.setTextColor(resources.getColor(R.color.chip_selected_text, theme))
        } else {
            chip.setBackgroundResource(R.drawable.bg_shift_chip_unselected)
            chip.setTextColor(resources.getColor(R.color.chip_unselected_text, theme))
        }
    }

    /**
     * One overload takes a string resource, and the other takes text already formatted with
     * arguments.
     */
    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun migrateShiftKeysIfNeeded() {
        val migratedKey = "schedule_shift_migrated_v2"
        if (MMKVStore.getBoolean(migratedKey, false)) return
        MMKVStore.putBoolean(migratedKey, true)
    }
}
