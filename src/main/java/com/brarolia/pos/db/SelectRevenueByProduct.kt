/*
 * Per-product revenue row with revenue in cents; name and SKU may be null.
 */
package com.brarolia.pos.db

data class SelectRevenueByProduct(
    val product_id: String,
    val product_name: String?,
    val sku: String?,
    val category_name: String,
    val revenue_cents: Long,
    val units_sold: Double,
)
