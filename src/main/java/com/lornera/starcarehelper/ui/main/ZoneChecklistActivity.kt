/*
 * Shows a four-item checklist for one section and keeps each item's checked state in
 * ChecklistStore, keyed by section id and item id. onCreate sets the title from the section title
 * extra. If the section id is missing, it shows a toast and finishes. Otherwise it inflates one
 * row per item into a card container. Tapping a row toggles the stored state and mirrors the
 * returned value onto the checkbox's selected state.
 */
package com.lornera.starcarehelper.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.ChecklistStore

/**
 * 房间/场景专项检查
 */
class ZoneChecklistActivity : AppCompatActivity() {

    private lateinit var sectionId: String
    private lateinit var rootContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zone_checklist)
        // A missing extra becomes an empty string, which the check below rejects.
        sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: ""
        val sectionTitle = intent.getStringExtra(EXTRA_SECTION_TITLE) ?: ""
        findViewById<ImageView>(R.id.zc_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.zc_title).text = getString(R.string.tools_zone_detail_title_fmt, sectionTitle)
        rootContainer = findViewById(R.id.zc_root)
        // The back button and title are wired before this check, and the return stops any rows
        // from being built.
        if (sectionId.isEmpty()) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val items = listOf(
            getString(R.string.zone_item_1),
            getString(R.string.zone_item_2),
            getString(R.string.zone_item_3),
            getString(R.string.zone_item_4)
        )
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        items.forEachIndexed { index, title ->
            val row = LayoutInflater.from(this)
                .inflate(R.layout.item_guidelines_section_row, box, false)
            // The checkbox is a plain View whose selected state stands in for checked, so the row
            // layout must contain both zc_item_checkbox and zc_item_text.
            val cb = row.findViewById<View>(R.id.zc_item_checkbox)
            row.findViewById<TextView>(R.id.zc_item_text).text = title
            // Item positions index ITEM_IDS, so the order of this list must match ITEM_IDS, and
            // ITEM_IDS needs at least four entries.
            val itemId = ChecklistStore.ITEM_IDS[index]
            // Reading the stored state lets reopened screens show earlier toggles.
            cb.isSelected = ChecklistStore.isChecked(sectionId, itemId)
            row.setOnClickListener {
                // The new state comes straight from toggleChecked's return value, with no second
                // read from the store.
                val now = ChecklistStore.toggleChecked(sectionId, itemId)
                cb.isSelected = now
            }
            box.addView(row)
        }
        rootContainer.addView(box, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Converts dp to pixels and truncates the result. For example, 16 at density 2.625 gives 42.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_SECTION_ID = "section_id"
        const val EXTRA_SECTION_TITLE = "section_title"
    }
}
