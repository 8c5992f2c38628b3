/*
 * Immutable record of one purchase line, keeping each expected and received quantity both in the
 * line's unit and in base units.
 */
package com.brarolia.pos.db

/**
 * As a data class, instances compare by value, and changing a quantity means making a copy with
 * copy().
 */
data class Purchase_item(
    val id: String,
    val purchase_id: String,
    val product_id: String,
    val product_name: String?,
    val sku: String?,
    val expected_quantity: Double,
    val received_quantity: Double,
    val unit: String,
    val base_unit: String,
    val quantity_expected_base: Double,
    val quantity_received_base: Double,
    val unit_cost_cents: Long,
    val line_total_cents: Long,
    val status: String
)
