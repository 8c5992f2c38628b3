/*
 * One product's wholesale and retail amounts in cents, with its wholesale percentage.
 */
package com.brarolia.pos.reports

data class WholesaleRow(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val wholesaleCents: Long,
    val retailCents: Long,
    val wholesalePct: Double,
)
