/*
 * One ranked product with revenue, profit, contribution, its own share, the running share and its
 * class.
 */
package com.brarolia.pos.reports

data class AbcRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val revenueCents: Long,
    val profitCents: Long,
    val unitsSold: Double,
    val contributionCents: Long,
    val individualPct: Double,
    val cumulativePct: Double,
    val abcClass: AbcClass,
)
