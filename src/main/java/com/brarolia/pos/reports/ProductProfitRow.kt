/*
 * Per-product sales, cost and profit figures; highSaleLowProfit stays false unless a caller sets
 * it.
 */
package com.brarolia.pos.reports

data class ProductProfitRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val unitsSold: Double,
    val revenueCents: Long,
    val costCents: Long,
    val profitCents: Long,
    val marginPct: Double,
    val isEstimated: Boolean,
    val highSaleLowProfit: Boolean = false,
)
