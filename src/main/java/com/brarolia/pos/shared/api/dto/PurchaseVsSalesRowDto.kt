/*
 * One product's purchased quantity against its sold quantity, with their difference, the current
 * stock and an optional minimum; status classifies the row.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseVsSalesRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val purchasedQuantity: Double,
    val soldQuantity: Double,
    val difference: Double,
    val currentStock: Double,
    val minimumStock: Double?,
    /** CRITICAL, DEFICIT, BALANCED or SURPLUS. */
    val status: String,
)
