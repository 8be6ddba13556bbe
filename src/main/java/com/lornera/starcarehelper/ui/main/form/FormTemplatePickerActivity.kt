package com.lornera.starcarehelper.ui.main.form

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.NursingFormTemplateStore

/** 表格模板列表。 */
class FormTemplatePickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is built in code with no layout file. setPadding takes raw pixels, so 48 is
        // not scaled for screen density.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        setContentView(root)
        root.addView(TextView(this).apply {
            text = getString(R.string.handbook_all_templates)
            textSize = 20f
        })
        // There is one row per template, in the order the store returns them. A tap passes only
        // the id, so FormWizardActivity looks the template up again and closes if it is not found.
        NursingFormTemplateStore.load(this).forEach { tpl ->
            root.addView(TextView(this).apply {
                text = "${tpl.category} · ${tpl.name}"
                setPadding(0, 24, 0, 0)
                textSize = 16f
                setOnClickListener {
                    startActivity(
                        Intent(this@FormTemplatePickerActivity, FormWizardActivity::class.java)
                            .putExtra(FormWizardActivity.EXTRA_TEMPLATE, tpl.id)
                    )
                }
            })
        }
    }
}
