/*
 * Immutable row holding a product's current and minimum stock as Doubles, plus its category name
 * and id.
 */
package com.brarolia.pos.db

data class SelectProductStock(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val current_stock: Double,
    val minimum_stock: Double,
    val category_name: String,
    val category_id: String,
)
