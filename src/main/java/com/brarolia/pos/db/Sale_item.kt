/*
 * Holds one line of a sale as an immutable value, with money kept as whole cents in Long.
 */
package com.brarolia.pos.db

/**
 * Quantity is a Double in both the selected unit and the base unit, and the promotion fields may
 * be null.
 */
data class Sale_item (
    val id: String,
    val sale_id: String,
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val selected_unit: String,
    val quantity: Double,
    val quantity_in_base: Double,
    val unit_price_cents: Long,
    val line_total_cents: Long,
    val quantity_returned: Double,
    val promotion_id: String?,
    val promotion_name: String?,
    val line_discount_cents: Long,
    val tier_applied: String?
)
