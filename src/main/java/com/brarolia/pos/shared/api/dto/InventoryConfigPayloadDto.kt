package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A stock alert (minimumStock, threshold) or a stock policy, global or for productId. */
@Serializable
data class InventoryConfigPayloadDto(
    val userId: String,
    val branchId: String? = null,
    val productId: String? = null,
    val minimumStock: Double? = null,
    val threshold: Double? = null,
    val stockPolicy: String? = null,
)
