/*
 * Holds one product's stock row: current and minimum stock, category, and the last movement's time
 * and type, either of which may be null.
 */
package com.brarolia.pos.db

data class SelectStockStatus(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val current_stock: Double,
    val minimum_stock: Double,
    val last_movement_at: String?,
    val last_movement_type: String?,
    val category_name: String,
    val category_id: String
)
