/*
 * Immutable row pairing a quantity in its own unit with quantity_base in base_unit, plus a refund
 * held as whole cents.
 */
package com.brarolia.pos.db

data class Sale_return_item(
    val id: String,
    val return_id: String,
    val sale_item_id: String,
    val product_id: String,
    val product_name: String,
    val sku: String?,
    val quantity: Double,
    val unit: String,
    val quantity_base: Double,
    val base_unit: String,
    val refund_amount_cents: Long,
    val destination: String,
    val waste_category: String?,
    val movement_id: String,
    val waste_movement_id: String?
)
