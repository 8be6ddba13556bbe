/*
 * Shows the plain text from MedicalSummaryBuilder.build() in one TextView and lets the user copy
 * it to the clipboard. onCreate only wires the views. The text itself is filled in onResume, so
 * the copy button copies whatever the latest resume displayed.
 */
package com.lornera.starcarehelper.ui.main.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.MedicalSummaryBuilder

/**
 * 就医摘要：由 MedicalSummaryBuilder 整理的纯文本，可一键复制。
 */
class MedicalSummaryActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume or any click handler can read it.
     */
    private lateinit var tvSummary: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medical_summary)
        tvSummary = findViewById(R.id.tv_summary_content)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_copy_summary).setOnClickListener { copySummary() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on return so records added meanwhile are included.
        tvSummary.text = MedicalSummaryBuilder.build()
    }

    private fun copySummary() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the displayed text instead of rebuilding it, so the clip matches what the user
        // sees. The "medical_summary" label is only the clip's description.
        clipboard.setPrimaryClip(ClipData.newPlainText("medical_summary", tvSummary.text.toString()))
        Toast.makeText(this, R.string.medical_summary_copied, Toast.LENGTH_SHORT).show()
    }
}
