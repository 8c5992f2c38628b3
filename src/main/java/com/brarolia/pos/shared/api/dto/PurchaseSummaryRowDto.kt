/*
 * Purchase totals for one product, with quantity, total cost and average unit cost in cents;
 * lastPurchaseDate and the names may be null.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseSummaryRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val supplierName: String?,
    val totalQuantityPurchased: Double,
    val totalCostCents: Long,
    val avgUnitCostCents: Long,
    val lastPurchaseDate: String?,
)
