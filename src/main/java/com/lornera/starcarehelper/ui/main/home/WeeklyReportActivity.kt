/*
 * Shows a weekly report that WeeklyReportBuilder builds once in onCreate, with buttons to go back
 * and to copy the report. Copying reads whatever the TextView currently shows, so the report stays
 * as it was when the activity was created.
 */
package com.lornera.starcarehelper.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.WeeklyReportBuilder

class WeeklyReportActivity : AppCompatActivity() {

    private lateinit var tvReportContent: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weekly_report)
        bindViews()
        setupBack()
        setupCopyButton()
        // Must run after bindViews, because reading the lateinit tvReportContent before it is
        // assigned throws.
        renderReport()
    }

    private fun bindViews() {
        tvReportContent = findViewById(R.id.tv_report_content)
    }

    private fun setupBack() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }

    private fun setupCopyButton() {
        findViewById<Button>(R.id.btn_copy_report).setOnClickListener { onCopyReport() }
    }

    private fun renderReport() {
        tvReportContent.text = WeeklyReportBuilder.build()
    }

    private fun onCopyReport() {
        val text = tvReportContent.text?.toString().orEmpty()
        // A blank report copies nothing and shows no toast.
        if (text.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "weekly_report" is only the clip's label; the report text is the copied content.
        clipboard.setPrimaryClip(ClipData.newPlainText("weekly_report", text))
        Toast.makeText(this, R.string.weekly_report_copied, Toast.LENGTH_SHORT).show()
    }
}
