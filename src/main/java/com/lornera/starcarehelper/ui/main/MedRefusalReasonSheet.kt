package com.lornera.starcarehelper.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.MedRefusal
import com.lornera.starcarehelper.util.MedRefusalStore
import java.util.UUID

/**
 * 记录「拒绝用药」时的原因，选中某个原因后存入 [MedRefusalStore]。
 */
class MedRefusalReasonSheet : BottomSheetDialogFragment() {

    /**
     * Set only through bind and not saved. A sheet recreated by the system starts with an empty
     * name and no callback.
     */
    private var medName: String = ""
    private var onDone: (() -> Unit)? = null

    fun bind(medName: String, onDone: () -> Unit): MedRefusalReasonSheet {
        this.medName = medName
        this.onDone = onDone
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layout = android.widget.LinearLayout(requireContext()).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp.
            setPadding(48, 40, 48, 48)
            background = ContextCompat.getDrawable(context, R.drawable.bg_card)
        }
        val title = TextView(requireContext()).apply {
            text = getString(R.string.med_refusal_title)
            textSize = 18f
        }
        layout.addView(title)

        val options = listOf(
            R.string.med_refusal_nausea,
            R.string.med_refusal_swallow,
            R.string.med_refusal_forget,
            R.string.med_refusal_order,
        )
        options.forEach { option ->
            val optionView = TextView(requireContext()).apply {
                text = getString(option)
                setPadding(0, 32, 0, 0)
                textSize = 15f
                setOnClickListener {
                    // Each tap adds a new record with a random id and the current time. The reason
                    // is stored as the localized label text.
                    MedRefusalStore.add(
                        MedRefusal(
                            UUID.randomUUID().toString(),
                            medName,
                            getString(option),
                            System.currentTimeMillis(),
                        )
                    )
                    // Runs before the sheet is dismissed.
                    onDone?.invoke()
                    dismiss()
                }
            }
            layout.addView(optionView)
        }
        return layout
    }

    companion object {
        fun show(host: MedicationFragment, medName: String, onDone: () -> Unit) {
            // Shown in the host's parent fragment manager under the tag "med_refusal".
            MedRefusalReasonSheet().bind(medName, onDone).show(host.parentFragmentManager, "med_refusal")
        }
    }
}
