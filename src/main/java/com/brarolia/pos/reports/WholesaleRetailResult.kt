/*
 * Wholesale rows with wholesale and retail totals and a wholesale percentage.
 */
package com.brarolia.pos.reports

data class WholesaleRetailResult(
    val rows: List<WholesaleRow>,
    val totalWholesaleCents: Long,
    val totalRetailCents: Long,
    val wholesalePct: Double,
)
