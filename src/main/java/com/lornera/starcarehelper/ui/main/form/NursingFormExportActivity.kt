package com.lornera.starcarehelper.ui.main.form

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.widget.NursingFormTable
import com.lornera.starcarehelper.util.NursingFormRecordStore
import com.lornera.starcarehelper.util.NursingFormTemplateStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 护理表单记录单：以表格展示一条记录，并可复制为纯文本。 */
class NursingFormExportActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_RECORD_ID = "record_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getStringExtra(EXTRA_RECORD_ID)
        // An unknown or missing id closes the screen.
        val record = NursingFormRecordStore.getAll().find { it.id == id } ?: run { finish(); return }

        // (label, value) rows in display order; the table and the copied text share them.
        val rows = mutableListOf(
            getString(R.string.form_export_status) to when (record.status) {
                "draft" -> getString(R.string.form_filter_draft)
                "submitted" -> getString(R.string.form_filter_submitted)
                else -> record.status
            },
            getString(R.string.form_export_time) to
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt)),
        )
        // Labels come from the template; keys the template does not know show as stored.
        val fields = NursingFormTemplateStore.getById(this, record.templateId)
            ?.steps?.flatMap { it.fields }.orEmpty()
        fields.forEach { f -> rows.add(f.label to (record.values[f.key] ?: "")) }
        record.values.filterKeys { k -> fields.none { it.key == k } }.forEach { (k, v) -> rows.add(k to v) }
        rows.add(getString(R.string.form_export_role) to record.signerRole)
        rows.add(getString(R.string.form_export_signature) to getString(
            if (record.signatureStroke.isNotBlank()) R.string.form_export_signed else R.string.form_export_unsigned
        ))

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        root.addView(TextView(this).apply {
            setText(R.string.form_back)
            setTextColor(ContextCompat.getColor(context, R.color.primary))
            setPadding(0, 0, 0, 24)
            setOnClickListener { finish() }
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.nursing_form_title)
            textSize = 20f
        })
        root.addView(TextView(this).apply {
            text = record.templateName
            textSize = 16f
            setPadding(0, 8, 0, 24)
        })
        val table = NursingFormTable.createTable(this)
        rows.forEach { (label, value) -> NursingFormTable.addRow(this, table, label, value) }
        root.addView(table)
        root.addView(TextView(this).apply {
            text = getString(R.string.form_sheet_hint)
            textSize = 12f
            setPadding(0, 24, 0, 0)
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.form_export_copy)
            textSize = 16f
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setBackgroundResource(R.drawable.bg_primary_action_btn)
            gravity = android.view.Gravity.CENTER
            setPadding(0, 32, 0, 32)
            setOnClickListener {
                val text = (listOf(record.templateName) + rows.map { (l, v) -> "$l：$v" }).joinToString("\n")
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText(record.templateName, text))
                Toast.makeText(this@NursingFormExportActivity, R.string.form_export_share, Toast.LENGTH_SHORT).show()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = 24
        })
    }
}
