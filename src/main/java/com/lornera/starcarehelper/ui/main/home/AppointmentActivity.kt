package com.lornera.starcarehelper.ui.main.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.AppointmentStore
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 复诊预约：医院、科室、医生、日期（yyyy-MM-dd，必填）、备注；
 * 今天及以后为"待就诊"，早于今天为"已过期"，分开列出。
 */
class AppointmentActivity : AppCompatActivity() {

    private lateinit var etHospital: EditText
    private lateinit var etDepartment: EditText
    private lateinit var etDoctor: EditText
    private lateinit var etDate: EditText
    private lateinit var etNotes: EditText
    private lateinit var llEmpty: View
    private lateinit var tvPendingTitle: View
    private lateinit var tvPastTitle: View
    private lateinit var llPending: LinearLayout
    private lateinit var llPast: LinearLayout

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_appointment)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }

        etHospital = findViewById(R.id.et_hospital)
        etDepartment = findViewById(R.id.et_department)
        etDoctor = findViewById(R.id.et_doctor)
        etDate = findViewById(R.id.et_date)
        etNotes = findViewById(R.id.et_notes)
        llEmpty = findViewById(R.id.ll_appointment_empty)
        tvPendingTitle = findViewById(R.id.tv_pending_title)
        tvPastTitle = findViewById(R.id.tv_past_title)
        llPending = findViewById(R.id.ll_pending_container)
        llPast = findViewById(R.id.ll_past_container)

        findViewById<View>(R.id.btn_save_appointment).setOnClickListener { save() }
    }

    override fun onResume() {
        super.onResume()
        renderList()
    }

    private fun save() {
        val date = etDate.text.toString().trim()
        if (date.isEmpty()) {
            toast(R.string.appointment_toast_date_required)
            return
        }
        if (!isValidDate(date)) {
            toast(R.string.appointment_toast_date_format)
            return
        }
        AppointmentStore.addAppointment(
            AppointmentStore.Appointment(
                hospital = etHospital.text.toString().trim(),
                department = etDepartment.text.toString().trim(),
                doctor = etDoctor.text.toString().trim(),
                date = date,
                notes = etNotes.text.toString().trim()
            )
        )
        listOf(etHospital, etDepartment, etDoctor, etDate, etNotes).forEach { it.setText("") }
        toast(R.string.appointment_toast_saved)
        renderList()
    }

    /** Exactly yyyy-MM-dd and a real calendar day (no 2025-02-30). */
    private fun isValidDate(text: String): Boolean {
        if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(text)) return false
        val pos = ParsePosition(0)
        return dateFormat.parse(text, pos) != null && pos.index == text.length
    }

    private fun renderList() {
        val today = dateFormat.format(Date())
        val all = AppointmentStore.getAllAppointments()
        // Dates are validated yyyy-MM-dd text, so string order is date order.
        val pending = all.filter { it.date >= today }.sortedBy { it.date }
        val past = all.filter { it.date < today }.sortedByDescending { it.date }

        llEmpty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        tvPendingTitle.visibility = if (pending.isEmpty()) View.GONE else View.VISIBLE
        tvPastTitle.visibility = if (past.isEmpty()) View.GONE else View.VISIBLE
        fill(llPending, pending)
        fill(llPast, past)
    }

    private fun fill(container: LinearLayout, items: List<AppointmentStore.Appointment>) {
        container.removeAllViews()
        items.forEach { a ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_appointment, container, false)
            row.findViewById<TextView>(R.id.tv_date).text = a.date
            row.findViewById<TextView>(R.id.tv_title).text =
                listOf(a.hospital, a.department, a.doctor).filter { it.isNotEmpty() }.joinToString(" · ")
            row.findViewById<TextView>(R.id.tv_notes).apply {
                text = a.notes
                visibility = if (a.notes.isEmpty()) View.GONE else View.VISIBLE
            }
            container.addView(row)
        }
    }

    private fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
}
