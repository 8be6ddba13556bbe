/*
 * Groups an ordered list of form fields under a single step title.
 */
package com.lornera.starcarehelper.util

data class FormStep(
    val title: String,
    val fields: List<FormField>
)
