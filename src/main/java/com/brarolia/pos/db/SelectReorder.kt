/*
 * Reorder row per product: current and minimum stock, units sold, supplier, last cost in cents.
 */
package com.brarolia.pos.db

data class SelectReorder(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val current_stock: Double,
    val minimum_stock: Double,
    val units_sold: Double,
    val supplier_name: String,
    val last_cost_cents: Long,
)
