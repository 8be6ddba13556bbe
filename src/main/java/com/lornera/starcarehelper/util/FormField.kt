/*
 * Describes one form input by its key, display label and type string.
 */
package com.lornera.starcarehelper.util

data class FormField(
    val key: String,
    val label: String,
    val type: String
)
