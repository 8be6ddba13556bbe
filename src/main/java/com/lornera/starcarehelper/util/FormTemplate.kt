/*
 * Describes a form by id, name, category and scene, built from ordered steps.
 */
package com.lornera.starcarehelper.util

data class FormTemplate(
    val id: String,
    val name: String,
    val category: String,
    val scene: String,
    val steps: List<FormStep>
)
