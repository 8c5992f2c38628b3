/*
 * Carries one product's lot valuation row: stock, category, lot quantity and cost amounts in
 * cents, as plain immutable values.
 */
package com.brarolia.pos.db

data class SelectLotValuation(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val current_stock: Double,
    val category_name: String,
    val valuation_cents: Double,
    val lot_qty: Double,
    val any_estimated: Long,
    val last_cost_cents: Long,
)
