/*
 * One serializable row of a sales-by-product report: units sold, total in cents, average unit
 * price in cents and a share percentage.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesByProductRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val unitsSold: Double,
    val totalCents: Long,
    val avgUnitPriceCents: Long,
    val percentage: Double,
)
