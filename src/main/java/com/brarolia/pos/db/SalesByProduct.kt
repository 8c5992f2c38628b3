/*
 * Per-product totals row in which every field except product_id and category_name may be null.
 */
package com.brarolia.pos.db

data class SalesByProduct(
    val product_id: String,
    val product_name: String?,
    val sku: String?,
    val category_name: String,
    val units_sold: Double?,
    val total_cents: Long?,
    val avg_price_cents: Long?
)
