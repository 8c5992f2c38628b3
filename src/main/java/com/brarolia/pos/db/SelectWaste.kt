/*
 * One waste row: the product, its quantity in its own unit and in the base unit, a nullable
 * per-unit cost in cents, and the user.
 */
package com.brarolia.pos.db

data class SelectWaste(
    val id: String,
    val folio: String,
    val reference: String?,
    val notes: String?,
    val product_name: String,
    val quantity: Double,
    val unit: String,
    val quantity_base: Double,
    val cost_per_unit_cents: Long?,
    val created_at: String,
    val user_id: String,
    val user_name: String?
)
