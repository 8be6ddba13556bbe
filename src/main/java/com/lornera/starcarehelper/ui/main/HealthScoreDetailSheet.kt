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
import com.lornera.starcarehelper.util.HealthScoreCalculator
import com.lornera.starcarehelper.util.HealthScoreDetailStore

/**
 * Bottom sheet showing one health-score dimension's title and its bullet-point detail lines.
 */
class HealthScoreDetailSheet : BottomSheetDialogFragment() {

    /**
     * "chronic" and "risk" choose their own titles; any other value falls back to the care title.
     * Read from the arguments, so a sheet that the system recreates shows the same dimension.
     */
    private val dimension: String get() = arguments?.getString("dimension") ?: "care"

    /**
     * Must be called before show(), because onCreateView reads the argument to pick the title and
     * lines.
     */
    fun bind(dimension: String) = apply { arguments = Bundle().apply { putString("dimension", dimension) } }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val root = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 40, 48, 48)
            background = ContextCompat.getDrawable(context, R.drawable.bg_card)
        }
        root.addView(
            TextView(requireContext()).apply {
                text = when (dimension) {
                    "chronic" -> getString(R.string.ov_detail_chronic_title)
                    "risk" -> getString(R.string.ov_detail_risk_title)
                    else -> getString(R.string.ov_detail_care_title)
                }
                textSize = 18f
            },
        )
        // The same score as the Overview's rings and chips.
        val score = HealthScoreCalculator.currentScore()
        HealthScoreDetailStore.linesForDimension(dimension, score).forEach { line ->
            root.addView(
                TextView(requireContext()).apply {
                    text = "• $line"
                    setPadding(0, 24, 0, 0)
                    textSize = 14f
                },
            )
        }
        return root
    }

    companion object {
        /**
         * Shown through the host's parentFragmentManager under the "health_detail" tag.
         */
        fun show(host: OverviewFragment, dimension: String) {
            HealthScoreDetailSheet().bind(dimension)
                .show(host.parentFragmentManager, "health_detail")
        }
    }
}
