/*
 * Holds one filled nursing form, with its answers keyed in values and an optional signature; each
 * instance gets its own id and creation time.
 */
package com.lornera.starcarehelper.util

import java.util.UUID

data class NursingFormRecord(
    val id: String = UUID.randomUUID().toString(),
    val templateId: String,
    val templateName: String,
    val status: String,
    val values: Map<String, String>,
    val signatureStroke: String = "",
    val signerRole: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
