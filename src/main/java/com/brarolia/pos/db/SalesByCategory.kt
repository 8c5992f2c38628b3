/*
 * Per-category totals row in which units_sold and total_cents may be null.
 */
package com.brarolia.pos.db

data class SalesByCategory(
    val category_id: String,
    val category_name: String,
    val product_count: Long,
    val units_sold: Double?,
    val total_cents: Long?
)
