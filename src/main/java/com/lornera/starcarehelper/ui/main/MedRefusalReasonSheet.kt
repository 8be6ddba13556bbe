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
     * Set through bind and kept in the arguments, so a sheet recreated by the system still has the
     * name and the result that it hands back to the host.
     */
    private val medName: String get() = requireArguments().getString(ARG_MED_NAME).orEmpty()

    fun bind(medName: String, result: Bundle): MedRefusalReasonSheet {
        arguments = Bundle().apply {
            putString(ARG_MED_NAME, medName)
            putBundle(ARG_RESULT, result)
        }
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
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
                    // Runs before the sheet is dismissed. The host's listener gets the bundle that
                    // it passed to show, also after the system has recreated both.
                    parentFragmentManager.setFragmentResult(
                        REQUEST_KEY, requireArguments().getBundle(ARG_RESULT) ?: Bundle()
                    )
                    dismiss()
                }
            }
            layout.addView(optionView)
        }
        return layout
    }

    companion object {
        /** The host listens for this key on its parentFragmentManager. */
        const val REQUEST_KEY = "med_refusal"
        private const val ARG_MED_NAME = "med_name"
        private const val ARG_RESULT = "result"

        fun show(host: MedicationFragment, medName: String, result: Bundle) {
            // Shown in the host's parent fragment manager under the tag "med_refusal".
            MedRefusalReasonSheet().bind(medName, result).show(host.parentFragmentManager, "med_refusal")
        }
    }
}
