/*
 * Builds the handbook tab, which holds a promo card, a link to the abnormal-event screen, a status
 * filter, a row of enabled form templates and a list of recent form records. onCreateView wraps
 * the inflated layout, and the other methods reach the inflated content as child 1 of that
 * wrapper. refresh clears and rebuilds the template row and the record list from the stores. It
 * runs after view creation, on each filter change, in onResume and whenever the fragment is shown
 * again. statusFilter is the one piece of state shared between the filter callback and refresh.
 */
package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.main.form.FormTemplatePickerActivity
import com.lornera.starcarehelper.ui.main.form.FormWizardActivity
import com.lornera.starcarehelper.ui.main.form.NursingFormExportActivity
import com.lornera.starcarehelper.ui.main.home.AbnormalEventActivity
import com.lornera.starcarehelper.ui.widget.SegmentedControl
import com.lornera.starcarehelper.ui.widget.TabPageBackground
import com.lornera.starcarehelper.ui.widget.TabPromoCard
import com.lornera.starcarehelper.util.NursingFormRecordStore
import com.lornera.starcarehelper.util.NursingFormTemplateStore
import com.lornera.starcarehelper.util.TemplatePreferenceStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HandbookFragment : Fragment() {

    /**
     * Holds "all", "draft" or "submitted". refresh compares it with each record's status, and
     * "all" lets every record through. It starts at "all" for each new fragment instance.
     */
    private var statusFilter = "all"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TabPageBackground.wrap(
            inflater.inflate(R.layout.fragment_handbook, container, false),
            R.drawable.bg_tab_tools,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast expects the view returned by onCreateView to be a FrameLayout, and any other
        // root type throws ClassCastException here.
        val shell = view as FrameLayout
        // Child 1 of the wrapped page holds the inflated fragment content.
        val content = shell.getChildAt(1)
        val contentHost = content.findViewById<LinearLayout>(R.id.tab_shell_content)
        TabPromoCard.attach(
            contentHost,
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.handbook_promo_subtitle,
        )
        content.findViewById<View>(R.id.hb_abnormal).setOnClickListener {
            startActivity(Intent(requireContext(), AbnormalEventActivity::class.java))
        }
        bindFilter(content)
        refresh(content)
    }

    private fun bindFilter(content: View) {
        // If the host view is missing, no filter is shown and statusFilter stays at "all".
        val host = content.findViewById<LinearLayout>(R.id.hb_filter_host) ?: return
        // A host that already has children keeps them, so a second control is never added.
        if (host.childCount > 0) return
        val control = SegmentedControl(requireContext()).apply {
            setSegments(listOf(
                getString(R.string.form_filter_all),
                getString(R.string.form_filter_draft),
                getString(R.string.form_filter_submitted),
            ))
            // The index follows the order passed to setSegments: 1 maps to "draft", 2 maps to
            // "submitted", and 0 or any other value maps to "all". Reordering the segments means
            // changing this mapping too.
            onSelectionChanged = { idx ->
                statusFilter = when (idx) {
                    1 -> "draft"
                    2 -> "submitted"
                    else -> "all"
                }
                refresh(content)
            }
        }
        host.addView(control)
    }

    override fun onResume() {
        super.onResume()
        // view is null before creation and after destruction, so refresh is skipped then.
        view?.let { refresh((it as FrameLayout).getChildAt(1)) }
    }

    // Tab switches hide/show without onResume; template switches on the archive tab show here.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) view?.let { refresh((it as FrameLayout).getChildAt(1)) }
    }

    private fun refresh(content: View) {
        val row = content.findViewById<LinearLayout>(R.id.hb_template_row)
        val recordList = content.findViewById<LinearLayout>(R.id.hb_record_list)
        // The row is cleared first so repeated refreshes do not stack duplicate cards.
        row.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val allTemplates = NursingFormTemplateStore.load(requireContext())
        // Only templates whose id is enabled get a card, and the cards keep the order in which the
        // store loads them.
        val enabledIds = TemplatePreferenceStore.enabledIds(allTemplates.map { it.id })
        allTemplates
            .filter { it.id in enabledIds }
            .forEach { t ->
            val card = inflater.inflate(R.layout.item_handbook_template, row, false)
            card.findViewById<TextView>(R.id.ht_name).text = t.name
            card.findViewById<TextView>(R.id.ht_scene).text = t.scene
            card.setOnClickListener {
                startActivity(Intent(requireContext(), FormWizardActivity::class.java).putExtra(FormWizardActivity.EXTRA_TEMPLATE, t.id))
            }
            row.addView(card)
        }
        // The "all templates" tile is appended last, even when no template is enabled.
        row.addView(TextView(requireContext()).apply {
            text = getString(R.string.handbook_all_templates)
            setPadding(32, 32, 32, 32)
            setBackgroundResource(R.drawable.bg_card)
            setOnClickListener {
                startActivity(Intent(requireContext(), FormTemplatePickerActivity::class.java))
            }
        })

        recordList.removeAllViews()
        // The pattern turns, for example, a createdAt on March 7 at 14:05 into "03-07 14:05".
        val df = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // Filtering happens before take(20), so the list shows up to 20 matching records in the
        // order getAll returns them.
        NursingFormRecordStore.getAll()
            .filter { statusFilter == "all" || it.status == statusFilter }
            .take(20)
            .forEach { r ->
            recordList.addView(TextView(requireContext()).apply {
                // For example, a draft record shows as "name · draft · 03-07 14:05", where the
                // status is the raw stored value.
                text = "${r.templateName} · ${r.status} · ${df.format(Date(r.createdAt))}"
                setPadding(0, 16, 0, 0)
                textSize = 14f
                setOnClickListener {
                    startActivity(Intent(requireContext(), NursingFormExportActivity::class.java)
                        .putExtra("record_id", r.id))
                }
            })
        }
        // The placeholder also appears when records exist but the current filter matches none of
        // them.
        if (recordList.childCount == 0) {
            recordList.addView(TextView(requireContext()).apply {
                text = getString(R.string.handbook_empty_forms)
                textSize = 13f
            })
        }
    }
}
