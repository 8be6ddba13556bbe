package com.lornera.starcarehelper.ui.main.form

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.widget.AppSnackbar
import com.lornera.starcarehelper.ui.widget.FormStepBar
import com.lornera.starcarehelper.ui.widget.SignaturePad
import com.lornera.starcarehelper.util.FormStep
import com.lornera.starcarehelper.util.NursingFormRecord
import com.lornera.starcarehelper.util.NursingFormRecordStore
import com.lornera.starcarehelper.util.NursingFormTemplateStore

/** 步骤化护理表格向导（N 步骤 + 签名）。 */
class FormWizardActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_TEMPLATE = "template_id"
    }

    private lateinit var templateId: String
    private lateinit var steps: List<FormStep>
    /**
     * This is the index of the step shown. The prev and next handlers are the only places that
     * change it, and they keep the pager matched to it.
     */
    private var page = 0
    /**
     * Entered text is kept here by field key for every step, so it survives moving between pages.
     */
    private val values = mutableMapOf<String, String>()
    /**
     * Inputs by step index, set when that step is bound. The pager also binds pages it does not
     * show (look-ahead while scrolling, cached pages), so only the shown step's entry is read.
     */
    private val editors = mutableMapOf<Int, MutableMap<String, EditText>>()
    /**
     * This stays null until the last step has been bound once.
     */
    private var signaturePad: SignaturePad? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_wizard)
        templateId = intent.getStringExtra(EXTRA_TEMPLATE) ?: ""
        // An unknown or missing id closes the screen. The return stops onCreate before the
        // lateinit steps is read.
        val tpl = NursingFormTemplateStore.getById(this, templateId) ?: run { finish(); return }
        steps = tpl.steps
        findViewById<TextView>(R.id.fw_title).text = tpl.name
        val tvStep = findViewById<TextView>(R.id.fw_step_label)
        val stepBar = findViewById<FormStepBar>(R.id.fw_step_bar)
        val pager = findViewById<ViewPager2>(R.id.fw_pager)
        pager.adapter = StepAdapter()
        // Swiping is off, so pages move only through the prev and next buttons, which keep page in
        // step with the pager.
        pager.isUserInputEnabled = false

        // With 4 steps, page 0 shows 1 and 4 through form_step_fmt and marks the first step title
        // in the bar.
        fun refreshStep() {
            tvStep.text = getString(R.string.form_step_fmt, page + 1, steps.size)
            stepBar.setSteps(steps.map { it.title }, page)
        }
        refreshStep()

        findViewById<TextView>(R.id.fw_prev).setOnClickListener {
            // The current inputs are saved before the page moves, so a step that is bound again
            // gets its text back.
            collectFields()
            if (page > 0) {
                page--
                pager.setCurrentItem(page, true)
                refreshStep()
            }
        }
        findViewById<TextView>(R.id.fw_next).setOnClickListener {
            collectFields()
            // On the last step, next submits the form instead of moving forward.
            if (page < steps.lastIndex) {
                page++
                pager.setCurrentItem(page, true)
                refreshStep()
            } else {
                persist(tpl.name, "submitted")
            }
        }
        findViewById<TextView>(R.id.fw_draft).setOnClickListener {
            collectFields()
            persist(tpl.name, "draft")
        }
        findViewById<TextView>(R.id.fw_back).setOnClickListener { finish() }
    }

    /**
     * Only inputs held in editors are read. Their trimmed text overwrites any earlier value for
     * the same key.
     */
    private fun collectFields() {
        editors[page]?.forEach { (key, view) ->
            values[key] = view.text.toString().trim()
        }
    }

    /**
     * Each call adds a new record, so saving a draft and then submitting stores two. The signature
     * is empty if the last step was never bound. The role comes from a field keyed "role", or is
     * empty if there is no such field.
     */
    private fun persist(templateName: String, status: String) {
        NursingFormRecordStore.add(
            NursingFormRecord(
                templateId = templateId,
                templateName = templateName,
                status = status,
                values = values.toMap(),
                signatureStroke = signaturePad?.exportStroke() ?: "",
                signerRole = values["role"] ?: ""
            )
        )
        AppSnackbar.show(findViewById(android.R.id.content), getString(R.string.form_saved))
        finish()
    }

    private inner class StepAdapter : RecyclerView.Adapter<StepAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            private val host: LinearLayout = v.findViewById(R.id.form_step_host)

            fun bind(step: FormStep, isLast: Boolean, position: Int) {
                host.removeAllViews()
                // A rebound step replaces its own inputs only.
                val stepEditors = mutableMapOf<String, EditText>().also { editors[position] = it }
                step.fields.forEach { f ->
                    host.addView(TextView(itemView.context).apply {
                        text = f.label
                        setPadding(0, 16, 0, 8)
                    })
                    val et = EditText(itemView.context).apply {
                        setBackgroundResource(R.drawable.bg_profile_input)
                        setPadding(32, 24, 32, 24)
                        // Field types other than multiline or number fall back to plain text.
                        inputType = when (f.type) {
                            "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            "number" -> InputType.TYPE_CLASS_NUMBER
                            else -> InputType.TYPE_CLASS_TEXT
                        }
                        minLines = if (f.type == "multiline") 3 else 1
                    }
                    stepEditors[f.key] = et
                    // Text collected earlier is put back when a step is bound again.
                    values[f.key]?.let { et.setText(it) }
                    host.addView(et)
                }
                if (isLast) {
                    // A new pad is created on every bind of the last step, so strokes drawn before
                    // a rebind are not exported.
                    signaturePad = SignaturePad(itemView.context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 240
                        )
                    }
                    host.addView(TextView(itemView.context).apply {
                        text = getString(R.string.form_sign_hint)
                        setPadding(0, 12, 0, 8)
                    })
                    host.addView(signaturePad)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_form_step_host, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val step = steps[position]
            holder.bind(step, position == steps.lastIndex, position)
        }

        override fun getItemCount() = steps.size
    }
}
