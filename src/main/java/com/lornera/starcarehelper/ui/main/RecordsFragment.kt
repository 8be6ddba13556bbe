package com.lornera.starcarehelper.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.ui.widget.TabPageBackground
import com.lornera.starcarehelper.ui.widget.TabPromoCard
import com.lornera.starcarehelper.util.MoodWordCatalog
import com.lornera.starcarehelper.util.NursingFormTemplateStore
import com.lornera.starcarehelper.util.ObservationStore
import com.lornera.starcarehelper.util.ProfileStore
import com.lornera.starcarehelper.util.TemplatePreferenceStore

/**
 * Archive tab: the elder's profile card, today's observation (mood / appetite / activity chips and
 * a note) with earlier entries, and the switches that choose which form templates the Handbook shows.
 */
class RecordsFragment : Fragment() {

    private lateinit var content: View
    private lateinit var noteInput: EditText
    /** Selected chip per group; mood holds the catalog store value, the others the label text. */
    private var mood: String? = null
    private var appetite = ""
    private var activityLevel = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TabPageBackground.wrap(
            inflater.inflate(R.layout.fragment_records, container, false),
            R.drawable.bg_tab_record,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child 1 of the wrapper is the inflated page.
        content = (view as FrameLayout).getChildAt(1)
        TabPromoCard.attach(
            content.findViewById(R.id.tab_shell_content),
            R.drawable.img_tab_promo_record,
            R.string.tab_promo_record_title,
            R.string.tab_promo_record_subtitle,
        )
        val openSetup = View.OnClickListener {
            startActivity(Intent(requireContext(), ProfileSetupActivity::class.java))
        }
        content.findViewById<View>(R.id.profile_empty_cta).setOnClickListener(openSetup)
        content.findViewById<View>(R.id.profile_full_entry).setOnClickListener(openSetup)

        noteInput = content.findViewById(R.id.et_note)
        bindChips(R.id.obs_mood_row, MoodWordCatalog.all.map { it.labelRes }) { res ->
            mood = MoodWordCatalog.storeValueForLabel(requireContext(), res)
        }
        bindChips(R.id.obs_appetite_row, listOf(
            R.string.diet_appetite_good, R.string.diet_appetite_normal,
            R.string.diet_appetite_low, R.string.diet_appetite_refuse,
        )) { res -> appetite = getString(res) }
        bindChips(R.id.obs_activity_row, listOf(
            R.string.records_activity_more, R.string.records_activity_normal, R.string.records_activity_less,
        )) { res -> activityLevel = getString(res) }
        content.findViewById<View>(R.id.btn_save_note).setOnClickListener { saveObservation() }

        bindTemplateSwitches()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Picks up the profile saved in ProfileSetupActivity.
        if (::content.isInitialized) refresh()
    }

    // Tab switches hide/show without onResume.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && ::content.isInitialized) refresh()
    }

    /** One chip per label in [row]; a tap selects it alone within the row and reports its label. */
    private fun bindChips(rowId: Int, labels: List<Int>, onPick: (Int) -> Unit) {
        val row = content.findViewById<LinearLayout>(rowId)
        labels.forEach { res ->
            row.addView(TextView(requireContext()).apply {
                setText(res)
                setPadding(32, 16, 32, 16)
                setOnClickListener {
                    for (i in 0 until row.childCount) paintChip(row.getChildAt(i) as TextView, false)
                    paintChip(this, true)
                    onPick(res)
                }
                paintChip(this, false)
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 12, 16, 0) })
        }
    }

    private fun paintChip(chip: TextView, selected: Boolean) {
        chip.isSelected = selected
        chip.setBackgroundResource(if (selected) R.drawable.bg_records_chip_selected else R.drawable.bg_records_chip_unselected)
        chip.setTextColor(ContextCompat.getColor(chip.context, if (selected) R.color.chip_selected_text else R.color.chip_unselected_text))
    }

    private fun clearChips() {
        listOf(R.id.obs_mood_row, R.id.obs_appetite_row, R.id.obs_activity_row).forEach { id ->
            val row = content.findViewById<LinearLayout>(id)
            for (i in 0 until row.childCount) paintChip(row.getChildAt(i) as TextView, false)
        }
    }

    private fun saveObservation() {
        val m = mood ?: run {
            Toast.makeText(requireContext(), R.string.records_obs_pick_mood, Toast.LENGTH_SHORT).show()
            return
        }
        ObservationStore.add(ObservationStore.Observation(
            mood = m, appetite = appetite, activity = activityLevel, note = noteInput.text.toString().trim(),
        ))
        Toast.makeText(requireContext(), R.string.records_obs_saved, Toast.LENGTH_SHORT).show()
        mood = null; appetite = ""; activityLevel = ""
        noteInput.setText("")
        clearChips()
        refresh()
    }

    /** One switch per template; switching one off hides its card in the Handbook. */
    private fun bindTemplateSwitches() {
        val list = content.findViewById<LinearLayout>(R.id.records_template_list)
        val templates = NursingFormTemplateStore.load(requireContext())
        val enabled = TemplatePreferenceStore.enabledIds(templates.map { it.id })
        templates.forEach { t ->
            list.addView(SwitchCompat(requireContext()).apply {
                text = t.name
                isChecked = t.id in enabled
                setPadding(0, 16, 0, 16)
                setOnCheckedChangeListener { _, on -> TemplatePreferenceStore.setEnabled(t.id, on) }
            })
        }
    }

    private fun refresh() {
        refreshProfile()
        refreshObservations()
    }

    private fun refreshProfile() {
        val filled = ProfileStore.isProfileFilled()
        content.findViewById<View>(R.id.profile_empty_container).visibility = if (filled) View.GONE else View.VISIBLE
        content.findViewById<View>(R.id.profile_object_card).visibility = if (filled) View.VISIBLE else View.GONE
        if (!filled) return
        content.findViewById<TextView>(R.id.profile_section_header).text = ProfileStore.getName()
        val contact = listOf(ProfileStore.getContact1Name(), ProfileStore.getContact1Relation(), ProfileStore.getContact1Phone())
            .filter { it.isNotBlank() }.joinToString(" ")
        val rows = content.findViewById<LinearLayout>(R.id.profile_timeline_container)
        rows.removeAllViews()
        listOf(
            R.string.records_field_age to ProfileStore.getAge(),
            R.string.records_field_gender to ProfileStore.getGender(),
            R.string.records_field_blood to ProfileStore.getBloodType(),
            R.string.records_section_allergy to ProfileStore.getAllergies(),
            R.string.records_section_history to ProfileStore.getMedicalHistory(),
            R.string.records_section_hospital to ProfileStore.getHospital(),
            R.string.records_section_contact to contact,
        ).forEach { (label, value) ->
            rows.addView(TextView(requireContext()).apply {
                text = getString(R.string.records_section_value_fmt, getString(label),
                    value.ifBlank { getString(R.string.records_value_empty) })
                setPadding(0, 10, 0, 0)
            })
        }
    }

    private fun refreshObservations() {
        val ctx = requireContext()
        val today = ObservationStore.todayObservation()
        content.findViewById<TextView>(R.id.obs_today).text = if (today == null) {
            getString(R.string.records_obs_today_none)
        } else {
            getString(R.string.records_obs_today_fmt, MoodWordCatalog.displayForStored(ctx, today.mood),
                today.appetite.ifBlank { "-" }, today.activity.ifBlank { "-" })
        }
        // Earlier entries: everything but the one shown as today's.
        val list = content.findViewById<LinearLayout>(R.id.obs_list)
        list.removeAllViews()
        val inflater = LayoutInflater.from(ctx)
        ObservationStore.getAll().filter { it.id != today?.id }.forEach { o ->
            val item = inflater.inflate(R.layout.item_observation, list, false)
            item.findViewById<TextView>(R.id.tv_obs_time).text = ObservationStore.getDateStringOf(o.createdAt)
            item.findViewById<TextView>(R.id.tv_obs_tags).text =
                listOf(MoodWordCatalog.displayForStored(ctx, o.mood), o.appetite, o.activity)
                    .filter { it.isNotBlank() }.joinToString(" · ")
            item.findViewById<TextView>(R.id.tv_obs_note).apply {
                text = o.note
                visibility = if (o.note.isBlank()) View.GONE else View.VISIBLE
            }
            item.findViewById<View>(R.id.item_delete).setOnClickListener {
                ObservationStore.delete(o.id)
                refreshObservations()
            }
            list.addView(item)
        }
    }
}
