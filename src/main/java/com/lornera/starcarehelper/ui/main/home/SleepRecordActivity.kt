/*
 * Logs one night of sleep and shows recent entries. The user picks one of the last seven days,
 * types an hour count or taps one of five quick chips, and picks one of four quality labels.
 * Saving builds a DietStore.SleepRecord, adds it to DietStore and closes the screen. Each choice
 * lives in an index field or in the hours field, and each sync method repaints its chips'
 * isSelected state from that value. The recent list is drawn only once, in onCreate.
 */
package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.DietStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SleepRecordActivity : AppCompatActivity() {

    /**
     * Builds the yyyy-MM-dd keys stored as recordDate. Because the year comes first and the parts
     * are zero-padded, sorting these strings also sorts by date, which renderRecent depends on.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    private lateinit var dateChipContainer: LinearLayout
    private lateinit var etHours: EditText
    private lateinit var recentContainer: LinearLayout
    private lateinit var recentEmpty: TextView

    /**
     * Runs parallel to dateChips: index 0 is today and index 6 is six days ago, so
     * selectedDateIndex selects from both lists.
     */
    private val dateKeys = mutableListOf<String>()
    /**
     * Starts at 0, so today is preselected.
     */
    private var selectedDateIndex = 0
    private val dateChips = mutableListOf<TextView>()

    /**
     * Each position matches the chip id at the same position in buildQuickChips, so the click
     * handler reads its value by index.
     */
    private val quickHours = listOf(6f, 6.5f, 7f, 7.5f, 8f)
    private val quickChips = mutableListOf<TextView>()

    /**
     * The order must match the quality chip ids in setupQualityChips, because onSave stores the
     * label at selectedQualityIndex. The getString calls run only on first access.
     */
    private val qualityLabels by lazy {
        listOf(
            getString(R.string.diet_sleep_quality_good),
            getString(R.string.diet_sleep_quality_normal),
            getString(R.string.diet_sleep_quality_poor),
            getString(R.string.diet_sleep_quality_insomnia)
        )
    }
    private val qualityChips = mutableListOf<TextView>()
    /**
     * Index 1 is the second label in qualityLabels.
     */
    private var selectedQualityIndex = 1  // 默认 "一般"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_record)

        // Must run first, because every later step reads these lateinit views and would throw if
        // they were still unassigned.
        bindViews()
        setupBack()
        buildDateChips()
        buildQuickChips()
        setupQualityChips()
        setupSave()
        renderRecent()
    }

    private fun bindViews() {
        dateChipContainer = findViewById(R.id.sleep_date_chips)
        etHours = findViewById(R.id.et_sleep_hours)
        recentContainer = findViewById(R.id.ll_sleep_recent)
        recentEmpty = findViewById(R.id.tv_sleep_recent_empty)
    }

    private fun setupBack() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
    }

    /* ---------------- 日期选择（滚动 chip）---------------- */

    private fun buildDateChips() {
        // Clearing all three lists first means a second call rebuilds the chips instead of adding
        // seven more.
        dateChipContainer.removeAllViews()
        dateChips.clear()
        dateKeys.clear()

        val cal = Calendar.getInstance()
        for (i in 0 until 7) {
            val key = dateFormat.format(cal.time)
            // The weekday is read before cal.add steps back a day, so it belongs to the same date
            // as key. Example: if today is Wednesday, i=2 is Monday and gets the weekday-format
            // label.
            val weekday = cal.get(Calendar.DAY_OF_WEEK)
            dateKeys.add(key)
            cal.add(Calendar.DAY_OF_YEAR, -1)

            val label = when (i) {
                0 -> getString(R.string.sleep_date_today)
                1 -> getString(R.string.sleep_date_yesterday)
                else -> {
                    val w = when (weekday) {
                        Calendar.MONDAY -> getString(R.string.sleep_weekday_1)
                        Calendar.TUESDAY -> getString(R.string.sleep_weekday_2)
                        Calendar.WEDNESDAY -> getString(R.string.sleep_weekday_3)
                        Calendar.THURSDAY -> getString(R.string.sleep_weekday_4)
                        Calendar.FRIDAY -> getString(R.string.sleep_weekday_5)
                        Calendar.SATURDAY -> getString(R.string.sleep_weekday_6)
                        else -> getString(R.string.sleep_weekday_7)
                    }
                    getString(R.string.sleep_date_weekday_fmt, w)
                }
            }

            // Passing the container with attachToRoot false gives the chip the container's layout
            // params, and it is then added by hand below.
            val chip = layoutInflater.inflate(R.layout.item_sleep_date_chip, dateChipContainer, false) as TextView
            chip.text = label
            // Each loop iteration captures its own i, so a tap selects that chip's date.
            chip.setOnClickListener {
                selectedDateIndex = i
                syncDateChipState()
            }
            dateChips.add(chip)
            dateChipContainer.addView(chip)
        }
        // Highlights today's chip at the start.
        syncDateChipState()
    }

    private fun syncDateChipState() {
        dateChips.forEachIndexed { i, chip ->
            chip.isSelected = (i == selectedDateIndex)
        }
    }

    /* ---------------- 快速时长 ---------------- */

    private fun buildQuickChips() {
        quickChips.clear()
        val ids = listOf(
            R.id.sleep_quick_1, R.id.sleep_quick_2, R.id.sleep_quick_3,
            R.id.sleep_quick_4, R.id.sleep_quick_5
        )
        ids.forEachIndexed { i, id ->
            val chip = findViewById<TextView>(id)
            quickChips.add(chip)
            chip.setOnClickListener {
                val v = quickHours[i]
                etHours.setText(formatHours(v))
                // Moves the cursor to the end of the new text.
                etHours.setSelection(etHours.text.length)
                syncQuickChipState()
            }
        }
        syncQuickChipState()
    }

    private fun syncQuickChipState() {
        // Exact float comparison: "7.0" parses to 7f and lights the 7 chip, while "7.25" lights
        // none. Typing alone does not repaint; only a chip tap or the field losing focus does.
        val current = etHours.text.toString().trim().toFloatOrNull()
        quickChips.forEachIndexed { i, chip ->
            chip.isSelected = (current != null && current == quickHours[i])
        }
    }

    private fun formatHours(h: Float): String {
        // Whole values drop the decimal: 8f gives "8" and 6.5f gives "6.5", so the field matches
        // what a user would type.
        return if (h % 1f == 0f) h.toInt().toString() else h.toString()
    }

    /* ---------------- 睡眠质量 ---------------- */

    private fun setupQualityChips() {
        qualityChips.clear()
        val ids = listOf(
            R.id.sleep_quality_good, R.id.sleep_quality_normal,
            R.id.sleep_quality_poor, R.id.sleep_quality_insomnia
        )
        ids.forEachIndexed { i, id ->
            val chip = findViewById<TextView>(id)
            qualityChips.add(chip)
            chip.setOnClickListener {
                // Tapping the chip that is already selected does nothing, so some quality is
                // always selected.
                if (selectedQualityIndex == i) return@setOnClickListener
                selectedQualityIndex = i
                syncQualityChipState()
            }
        }
        syncQualityChipState()
    }

    private fun syncQualityChipState() {
        qualityChips.forEachIndexed { i, chip ->
            chip.isSelected = (i == selectedQualityIndex)
        }
    }

    /* ---------------- 保存 ---------------- */

    private fun setupSave() {
        findViewById<Button>(R.id.btn_save_sleep).setOnClickListener { onSave() }
        // 输入框失焦时高亮对应快捷 chip
        etHours.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) syncQuickChipState()
        }
    }

    private fun onSave() {
        // Accepts only 0 < hours <= 24. Input such as "0", "25" or "abc" shows a toast and keeps
        // the screen open.
        val hours = etHours.text.toString().trim().toFloatOrNull()
        if (hours == null || hours <= 0f || hours > 24f) {
            Toast.makeText(this, R.string.sleep_invalid_duration, Toast.LENGTH_SHORT).show()
            return
        }
        // getOrNull returns null instead of throwing when the index is outside the label list, and
        // the check below turns that into a toast.
        val quality = qualityLabels.getOrNull(selectedQualityIndex)
        if (quality.isNullOrEmpty()) {
            Toast.makeText(this, R.string.sleep_invalid_quality, Toast.LENGTH_SHORT).show()
            return
        }
        // If the index is outside dateKeys, the record falls back to today's date.
        val dateKey = dateKeys.getOrNull(selectedDateIndex) ?: dateFormat.format(Date())

        DietStore.addSleepRecord(DietStore.SleepRecord(
            quality = quality,
            hours = hours,
            recordDate = dateKey
        ))
        Toast.makeText(this, R.string.sleep_saved, Toast.LENGTH_SHORT).show()
        // Closes right after saving, so the recent list is never redrawn with the new entry.
        finish()
    }

    /* ---------------- 最近记录 ---------------- */

    private fun renderRecent() {
        val all = DietStore.getAllSleepRecords()
        val displayFormat = SimpleDateFormat("MM-dd", Locale.getDefault())
        // Records without recordDate use the date of createdAt in the same format, so they sort
        // among the dated ones. Each Triple holds the sort key, the record and createdAt as MM-dd.
        val items = all.map {
            val dateStr = it.recordDate ?: dateFormat.format(Date(it.createdAt))
            Triple(dateStr, it, displayFormat.format(Date(it.createdAt)))
        }.sortedByDescending { it.first }

        recentContainer.removeAllViews()
        // With no records, only the empty-state text is visible.
        if (items.isEmpty()) {
            recentEmpty.visibility = View.VISIBLE
            recentContainer.visibility = View.GONE
            return
        }
        recentEmpty.visibility = View.GONE
        recentContainer.visibility = View.VISIBLE

        // At most seven rows, from the newest dates after the descending sort.
        val top = items.take(7)
        top.forEachIndexed { i, (dateStr, r, display) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(10)
                }
            }
            val dateTv = TextView(this).apply {
                text = dateStr
                setTextColor(resources.getColor(R.color.text_tertiary, theme))
                textSize = 13f
                layoutParams = LinearLayout.LayoutParams(dp(56),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            row.addView(dateTv)
            val text = TextView(this).apply {
                // Dated records also show their creation day (display). Undated records leave it
                // out, because their date column already comes from createdAt.
                text = if (r.recordDate != null) {
                    getString(R.string.sleep_recent_item_fmt, r.hours, r.quality, display)
                } else {
                    getString(R.string.sleep_recent_item_nodate_fmt, r.hours, r.quality)
                }
                setTextColor(resources.getColor(R.color.text_primary, theme))
                textSize = 14f
                layoutParams = LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            row.addView(text)
            recentContainer.addView(row)

            // Dividers go only between rows: with three rows, two are added.
            if (i < top.lastIndex) {
                val divider = View(this).apply {
                    setBackgroundColor(resources.getColor(R.color.hairline_divider, theme))
                    layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                        topMargin = dp(10)
                    }
                }
                recentContainer.addView(divider)
            }
        }
    }

    /**
     * Turns dp into pixels and truncates the result: at density 2.0, dp(10) is 20 and dp(56) is
     * 112.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
