/*
 * Serializable stock level of one product at one branch, with its identity, category, minimum and
 * latest movement. Because updatedAt defaults to null, payloads that omit it still decode.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class StockLevelDto(
    val productId: String,
    val productName: String,
    val sku: String,
    val barcode: String?,
    val categoryId: String?,
    val categoryName: String?,
    val branchId: String,
    val baseUnit: String,
    /** Stock on hand, in [baseUnit]. */
    val currentStock: Double,
    val minimumStock: Double?,
    val lastMovementAt: String?,
    val lastMovementType: String?,
    val updatedAt: String? = null,
)
