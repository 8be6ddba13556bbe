package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.DietStore
import com.lornera.starcarehelper.util.WaterIntakeStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 饮食记录：选餐次、写吃了什么、可选饮水量；保存为 DietStore 记录，饮水同时计入今日饮水。
 */
class DietWellnessActivity : AppCompatActivity() {

    private lateinit var etContent: EditText
    private lateinit var etWater: EditText
    private lateinit var recentContainer: LinearLayout
    private lateinit var recentEmpty: TextView

    /** Chip ids in the order of mealLabels. */
    private val mealChipIds = listOf(
        R.id.chip_meal_breakfast, R.id.chip_meal_lunch, R.id.chip_meal_dinner, R.id.chip_meal_snack
    )
    private val mealLabels by lazy {
        listOf(
            getString(R.string.diet_meal_breakfast), getString(R.string.diet_meal_lunch),
            getString(R.string.diet_meal_dinner), getString(R.string.diet_meal_snack)
        )
    }
    private val mealChips = mutableListOf<TextView>()
    private var selectedMeal = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diet_wellness)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        etContent = findViewById(R.id.et_diet_content)
        etWater = findViewById(R.id.et_diet_water)
        recentContainer = findViewById(R.id.ll_recent_container)
        recentEmpty = findViewById(R.id.tv_recent_empty)

        mealChipIds.forEachIndexed { i, id ->
            val chip = findViewById<TextView>(id)
            mealChips.add(chip)
            chip.setOnClickListener {
                selectedMeal = i
                syncMealChips()
            }
        }
        syncMealChips()

        findViewById<View>(R.id.btn_save_diet).setOnClickListener { onSave() }
    }

    override fun onResume() {
        super.onResume()
        renderRecent()
    }

    private fun syncMealChips() {
        mealChips.forEachIndexed { i, chip -> chip.isSelected = i == selectedMeal }
    }

    private fun onSave() {
        val content = etContent.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, R.string.diet_name_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Water is optional: empty means 0; anything else must be a whole number 0..3000.
        val waterText = etWater.text.toString().trim()
        val water = if (waterText.isEmpty()) 0 else waterText.toIntOrNull()
        if (water == null || water !in 0..3000) {
            Toast.makeText(this, R.string.diet_water_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        DietStore.addDietRecord(DietStore.DietRecord(meal = mealLabels[selectedMeal], content = content, waterMl = water))
        if (water > 0) WaterIntakeStore.addWater(water)
        Toast.makeText(this, R.string.diet_save_success, Toast.LENGTH_SHORT).show()
        etContent.text.clear()
        etWater.text.clear()
        renderRecent()
    }

    /** The newest five records, or the empty text. */
    private fun renderRecent() {
        val records = DietStore.getAllDietRecords().take(5)
        recentContainer.removeAllViews()
        recentEmpty.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        records.forEach { r ->
            val row = layoutInflater.inflate(R.layout.item_diet_recent, recentContainer, false)
            row.findViewById<TextView>(R.id.tv_recent_title).text = r.meal
            row.findViewById<TextView>(R.id.tv_recent_time).text = timeFormat.format(Date(r.createdAt))
            row.findViewById<TextView>(R.id.tv_recent_subtitle).text =
                getString(R.string.diet_recent_format, r.content, r.waterMl)
            recentContainer.addView(row)
        }
    }
}
