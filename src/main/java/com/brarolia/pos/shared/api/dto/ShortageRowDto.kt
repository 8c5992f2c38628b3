/*
 * Serializable row of a shortage report that sets current stock against average daily sales, with
 * optional days until stockout, a suggested order quantity and optional purchase and supplier
 * details.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShortageRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val currentStock: Double,
    val minimumStock: Double?,
    val avgDailySales: Double,
    val daysUntilStockout: Double?,
    val suggestedOrderQuantity: Double,
    val lastPurchaseDate: String?,
    val supplierName: String?,
)
