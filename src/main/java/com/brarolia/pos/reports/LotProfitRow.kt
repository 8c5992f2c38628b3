package com.brarolia.pos.reports

/**
 * Profitability of one sold lot.
 */
data class LotProfitRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val lotId: String?,
    val origin: String,
    val entryDate: String?,
    val unitCostCents: Long,
    val unitsSold: Double,
    val revenueCents: Long,
    val profitCents: Long,
    val remaining: Double?,
    val isEstimated: Boolean,
)
