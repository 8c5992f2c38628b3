/*
 * Carries one consumption record of a sold product, with units, unit cost, revenue, cost and
 * profit in cents.
 */
package com.brarolia.pos.reports

data class AllocationDetailRow(
    val consumedAt: String,
    val productName: String,
    val sku: String?,
    val origin: String,
    val unitsSold: Double,
    val unitCostCents: Long,
    val revenueCents: Long,
    val costCents: Long,
    val profitCents: Long,
    val isEstimated: Boolean,
)
