package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.CarePlanStore

/**
 * 护理计划：输入事项名称并选择时段（CarePlanStore 的四个时段）后添加；下方列表可删除。
 */
class CarePlanActivity : AppCompatActivity() {

    /** period key stored in CarePlanStore -> its label */
    private val periods = listOf(
        "morning" to R.string.care_plan_period_morning,
        "medication" to R.string.care_plan_period_medication,
        "night" to R.string.care_plan_period_night,
        "visit" to R.string.care_plan_period_visit
    )

    private lateinit var etName: EditText
    private lateinit var llEmpty: View
    private lateinit var llContainer: LinearLayout
    private val periodChips = mutableListOf<TextView>()
    private var selectedPeriod = "morning"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_care_plan)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        etName = findViewById(R.id.et_care_name)
        llEmpty = findViewById(R.id.ll_care_empty)
        llContainer = findViewById(R.id.ll_care_container)

        buildPeriodChips(findViewById(R.id.care_plan_period_row))
        findViewById<View>(R.id.btn_add_care).setOnClickListener { addItem() }
    }

    override fun onResume() {
        super.onResume()
        renderList()
    }

    private fun buildPeriodChips(row: LinearLayout) {
        val h = resources.getDimensionPixelSize(R.dimen.date_chip_height)
        val gap = resources.getDimensionPixelSize(R.dimen.date_chip_gap)
        periods.forEachIndexed { i, (key, labelRes) ->
            val chip = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, h, 1f).apply { if (i > 0) marginStart = gap }
                gravity = Gravity.CENTER
                textSize = 13f
                text = getString(labelRes)
                setOnClickListener {
                    selectedPeriod = key
                    refreshChips()
                }
            }
            periodChips.add(chip)
            row.addView(chip)
        }
        refreshChips()
    }

    private fun refreshChips() {
        periodChips.forEachIndexed { i, chip ->
            val selected = periods[i].first == selectedPeriod
            chip.setBackgroundResource(if (selected) R.drawable.bg_shift_chip_selected else R.drawable.bg_shift_chip_unselected)
            chip.setTextColor(ContextCompat.getColor(this, if (selected) R.color.chip_selected_text else R.color.chip_unselected_text))
        }
    }

    private fun addItem() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.care_plan_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        CarePlanStore.addItem(CarePlanStore.CareItem(name = name, period = selectedPeriod))
        etName.setText("")
        Toast.makeText(this, R.string.care_plan_add_success, Toast.LENGTH_SHORT).show()
        renderList()
    }

    private fun renderList() {
        val items = CarePlanStore.getAllItems()
        llContainer.removeAllViews()
        llEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        items.forEach { item ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_care_plan, llContainer, false)
            row.findViewById<TextView>(R.id.tv_care_name).text = item.name
            // An unknown period key is shown as stored.
            row.findViewById<TextView>(R.id.tv_care_period).text =
                periods.firstOrNull { it.first == item.period }?.let { getString(it.second) } ?: item.period
            row.findViewById<View>(R.id.tv_care_delete).setOnClickListener {
                CarePlanStore.deleteItem(item.id)
                renderList()
            }
            llContainer.addView(row)
        }
    }
}
