/*
 * Records blood pressure and blood glucose readings and lists their history. Tab clicks, saves and
 * deletes all go to VitalsRecordViewModel. The activity observes three LiveData streams (selected
 * type, seven-day blood pressure series, history list) and redraws from whatever they emit.
 * onResume calls loadAll, so each return to the screen re-reads the stores and the observers fire
 * again. Input is checked here before anything reaches the view model.
 */
package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.widget.LineChartView
import com.lornera.starcarehelper.util.VitalsStore

/**
 * 血压 / 血糖记录：两个 tab 切换输入区和历史列表，图表固定显示近 7 天血压。
 * Data goes through VitalsRecordViewModel; the screen only observes it.
 */
class VitalsRecordActivity : AppCompatActivity() {

    /**
     * Scoped to this activity by viewModels(), so its state outlives a rotation while the views
     * are looked up again in onCreate.
     */
    private val viewModel: VitalsRecordViewModel by viewModels()

    private lateinit var tabBp: TextView
    private lateinit var tabGlucose: TextView
    private lateinit var inputBp: View
    private lateinit var inputGlucose: View
    private lateinit var etSystolic: EditText
    private lateinit var etDiastolic: EditText
    private lateinit var etNoteBp: EditText
    private lateinit var etGlucose: EditText
    private lateinit var etNoteGlucose: EditText
    private lateinit var chart: LineChartView
    private lateinit var tvEmpty: TextView

    /**
     * The callback receives a record item and always passes it to confirmDelete, so this screen
     * asks for confirmation before any delete.
     */
    private val adapter = VitalRecordAdapter { item -> confirmDelete(item) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitals_record)

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        tabBp = findViewById(R.id.tab_bp)
        tabGlucose = findViewById(R.id.tab_glucose)
        inputBp = findViewById(R.id.input_bp)
        inputGlucose = findViewById(R.id.input_glucose)
        etSystolic = findViewById(R.id.et_systolic)
        etDiastolic = findViewById(R.id.et_diastolic)
        etNoteBp = findViewById(R.id.et_note_bp)
        etGlucose = findViewById(R.id.et_glucose)
        etNoteGlucose = findViewById(R.id.et_note_glucose)
        chart = findViewById(R.id.vitals_bp_chart)
        tvEmpty = findViewById(R.id.tv_empty)

        val rv = findViewById<RecyclerView>(R.id.rv_history)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Tabs only change the view model's type. Visibility and tab styling follow from the
        // currentType observer calling showType.
        tabBp.setOnClickListener { viewModel.setType("bp") }
        tabGlucose.setOnClickListener { viewModel.setType("glucose") }
        findViewById<View>(R.id.btn_save_bp).setOnClickListener { saveBp() }
        findViewById<View>(R.id.btn_save_glucose).setOnClickListener { saveGlucose() }

        // The stores are read in onResume, which also runs on first start.
        viewModel.currentType.observe(this) { showType(it) }
        // Each entry pairs a date string with a reading or null. takeLast(5) of a yyyy-MM-dd
        // string keeps only the month and day.
        viewModel.last7DaysBp.observe(this) { days ->
            // One point per day (MM-dd); a day without a reading keeps its slot with nulls.
            chart.submitData(days.map { (date, item) ->
                LineChartView.Point(date.takeLast(5), item?.systolic, item?.diastolic)
            })
        }
        viewModel.history.observe(this) { list ->
            adapter.submitList(list)
            // Recomputed on every emission, so the empty-state text shows exactly when the emitted
            // list has no items.
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here instead of only in onCreate picks up records changed elsewhere while this
        // screen was in the background. The observers then push the new data into the tabs, chart
        // and list.
        viewModel.loadAll()
    }

    private fun showType(type: String) {
        // Any type other than exactly "bp" shows the glucose input, so the two input areas are
        // always opposite in visibility.
        val bp = type == "bp"
        inputBp.visibility = if (bp) View.VISIBLE else View.GONE
        inputGlucose.visibility = if (bp) View.GONE else View.VISIBLE
        styleTab(tabBp, bp)
        styleTab(tabGlucose, !bp)
    }

    private fun styleTab(tab: TextView, selected: Boolean) {
        tab.setBackgroundResource(if (selected) R.drawable.bg_vitals_tab_selected else R.drawable.bg_vitals_tab_unselected)
        tab.setTextColor(ContextCompat.getColor(this, if (selected) R.color.white else R.color.text_secondary))
    }

    private fun saveBp() {
        // toIntOrNull turns blank or non-numeric text into null, which the range check treats as
        // invalid.
        val sys = etSystolic.text.toString().trim().toIntOrNull()
        val dia = etDiastolic.text.toString().trim().toIntOrNull()
        // Empty, out of range, or a diastolic not below the systolic is refused.
        if (sys == null || dia == null || sys !in 60..260 || dia !in 30..160 || dia >= sys) {
            // Example: 120 over 80 is saved. 120 over 130 and 50 over 40 both reach this toast.
            toast(R.string.vitals_input_invalid)
            return
        }
        // Only validated values reach the view model. Properties not named here take VitalItem's
        // defaults.
        viewModel.addVital(VitalsStore.VitalItem(
            type = "bp", systolic = sys, diastolic = dia, note = etNoteBp.text.toString().trim()
        ))
        // Inputs are cleared only on the success path, so an invalid entry keeps the typed values
        // for correction.
        etSystolic.text.clear()
        etDiastolic.text.clear()
        etNoteBp.text.clear()
        toast(R.string.vitals_save_success)
    }

    private fun saveGlucose() {
        val g = etGlucose.text.toString().trim().toDoubleOrNull()
        if (g == null || g < 1.0 || g > 35.0) {
            toast(R.string.vitals_input_invalid)
            return
        }
        viewModel.addVital(VitalsStore.VitalItem(
            type = "glucose", glucose = g, note = etNoteGlucose.text.toString().trim()
        ))
        etGlucose.text.clear()
        etNoteGlucose.text.clear()
        toast(R.string.vitals_save_success)
    }

    private fun confirmDelete(item: VitalsStore.VitalItem) {
        // Only the item's id is passed to deleteVital, and only from the OK button. Cancel closes
        // the dialog with no change.
        AlertDialog.Builder(this)
            .setMessage(R.string.vitals_delete_confirm)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.deleteVital(item.id) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shared by both save paths for their invalid-input and success messages.
     */
    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
}
