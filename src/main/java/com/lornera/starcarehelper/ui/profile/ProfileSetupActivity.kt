/*
 * Edits the elder profile by binding each EditText to a getter and setter pair on ProfileStore.
 * The fields table drives both directions. onCreate fills every input from its getter. save writes
 * every trimmed input back through its setter, marks the profile as filled and closes the screen.
 * Adding a profile field means adding one Field entry whose id matches a view in
 * activity_profile_setup.
 */
package com.lornera.starcarehelper.ui.profile

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.starcarehelper.R
import com.lornera.starcarehelper.util.ProfileStore

/** 长辈档案填写：每个输入框对应 ProfileStore 的一个字段，打开时回填，保存时逐项写回 */
class ProfileSetupActivity : AppCompatActivity() {

    /**
     * Pairs a layout view id with the ProfileStore accessors for that value, held as function
     * references that are called at fill and save time.
     */
    private class Field(val id: Int, val get: () -> String, val set: (String) -> Unit)

    private val fields = listOf(
        Field(R.id.et_name, ProfileStore::getName, ProfileStore::setName),
        Field(R.id.et_age, ProfileStore::getAge, ProfileStore::setAge),
        Field(R.id.et_gender, ProfileStore::getGender, ProfileStore::setGender),
        Field(R.id.et_medical_history, ProfileStore::getMedicalHistory, ProfileStore::setMedicalHistory),
        Field(R.id.et_allergies, ProfileStore::getAllergies, ProfileStore::setAllergies),
        Field(R.id.et_blood_type, ProfileStore::getBloodType, ProfileStore::setBloodType),
        Field(R.id.et_address, ProfileStore::getAddress, ProfileStore::setAddress),
        Field(R.id.et_hospital, ProfileStore::getHospital, ProfileStore::setHospital),
        Field(R.id.et_c1_name, ProfileStore::getContact1Name, ProfileStore::setContact1Name),
        Field(R.id.et_c1_relation, ProfileStore::getContact1Relation, ProfileStore::setContact1Relation),
        Field(R.id.et_c1_phone, ProfileStore::getContact1Phone, ProfileStore::setContact1Phone),
        Field(R.id.et_c2_name, ProfileStore::getContact2Name, ProfileStore::setContact2Name),
        Field(R.id.et_c2_relation, ProfileStore::getContact2Relation, ProfileStore::setContact2Relation),
        Field(R.id.et_c2_phone, ProfileStore::getContact2Phone, ProfileStore::setContact2Phone),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)
        /**
         * Each time the activity is created, every input is filled from its getter.
         */
        fields.forEach { f -> input(f).setText(f.get()) }
        findViewById<View>(R.id.btn_save).setOnClickListener { save() }
    }

    private fun input(f: Field): EditText = findViewById(f.id)

    private fun save() {
        // 姓名必填，其余字段可留空
        if (findViewById<EditText>(R.id.et_name).text.toString().isBlank()) {
            Toast.makeText(this, R.string.profile_toast_name_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Every field is written, so clearing an input stores an empty string instead of keeping
        // the old value. Values are trimmed before storing.
        fields.forEach { f -> f.set(input(f).text.toString().trim()) }
        // Reached only when the name check passed and after every setter has run.
        ProfileStore.markProfileFilled()
        Toast.makeText(this, R.string.profile_toast_saved, Toast.LENGTH_SHORT).show()
        finish()
    }
}
