package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** status VALID or ERROR; action CREATE or UPDATE, null on error rows. */
@Serializable
data class ImportRowResult(
    val rowNumber: Int,
    val status: String,
    val action: String?,
    val productName: String,
    val productSku: String,
    val errors: List<String>,
)
