/*
 * Serializable row of a stock status report that pairs current stock and an optional minimum with
 * a status label and the latest movement.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class StockStatusRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val baseUnit: String,
    val currentStock: Double,
    val minimumStock: Double?,
    /** CRITICAL, LOW, OUT or OK. */
    val status: String,
    val lastMovementAt: String?,
    val lastMovementType: String?,
)
