package com.lornera.starcarehelper.ui.main.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.ui.profile.ProfileSetupActivity
import com.lornera.starcarehelper.util.MedicineStore
import com.lornera.starcarehelper.util.ProfileStore

/**
 * 紧急联系：老人姓名、血型、过敏史、病史、当前用药，两位紧急联系人（点击拨号），编辑资料入口。
 * 资料可能在 ProfileSetupActivity 中修改，所以在 onResume 里重读。
 */
class EmergencyContactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_contact)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.tv_edit).setOnClickListener {
            startActivity(Intent(this, ProfileSetupActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        bindProfile()
    }

    private fun bindProfile() {
        val unset = getString(R.string.emergency_contact_unset)
        findViewById<TextView>(R.id.tv_name).text = ProfileStore.getName().ifEmpty { unset }
        findViewById<TextView>(R.id.tv_blood).text = ProfileStore.getBloodType().ifEmpty { unset }
        findViewById<TextView>(R.id.tv_allergies).text = ProfileStore.getAllergies().ifEmpty { unset }
        findViewById<TextView>(R.id.tv_medical).text = ProfileStore.getMedicalHistory().ifEmpty { unset }

        val drugs = MedicineStore.getMedicineList()
        findViewById<TextView>(R.id.tv_drugs).text = if (drugs.isEmpty()) {
            getString(R.string.emergency_contact_no_drugs)
        } else {
            getString(R.string.emergency_contact_drugs, drugs.size, drugs.joinToString("、") { it.name })
        }

        bindContact(
            findViewById(R.id.tv_c1), R.string.emergency_contact_person1,
            ProfileStore.getContact1Name(), ProfileStore.getContact1Relation(), ProfileStore.getContact1Phone()
        )
        bindContact(
            findViewById(R.id.tv_c2), R.string.emergency_contact_person2,
            ProfileStore.getContact2Name(), ProfileStore.getContact2Relation(), ProfileStore.getContact2Phone()
        )
    }

    /** A contact with a phone number dials it on click; without one the row only shows "未填写". */
    private fun bindContact(view: TextView, formatRes: Int, name: String, relation: String, phone: String) {
        val unset = getString(R.string.emergency_contact_unset)
        view.text = getString(formatRes, name.ifEmpty { unset }, relation, phone.ifEmpty { unset })
        if (phone.isEmpty()) {
            view.setOnClickListener(null)
            view.isClickable = false
        } else {
            view.setOnClickListener {
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }
        }
    }
}
