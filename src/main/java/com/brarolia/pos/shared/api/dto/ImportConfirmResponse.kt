/*
 * Tallies of rows per outcome after an import is confirmed.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImportConfirmResponse(
    val created: Int,
    val updated: Int,
    val errors: Int,
    val skipped: Int,
)
