/*
 * One product's return totals; pctOfTotal is its percent of all refunded cents.
 */
package com.brarolia.pos.reports

data class ReturnProductRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val returnCount: Long,
    val units: Double,
    val refundCents: Long,
    val pctOfTotal: Double
)
