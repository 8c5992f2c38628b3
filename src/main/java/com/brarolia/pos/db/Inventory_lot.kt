package com.brarolia.pos.db

/**
 * Lote de inventario con su costo unitario.
 */
data class Inventory_lot(
    val id: String,
    val product_id: String,
    val source_movement_id: String?,
    val source_type: String,
    val unit_cost_cents: Long,
    val cost_is_estimated: Long,
    val quantity_initial: Double,
    val quantity_remaining: Double,
    val base_unit: String,
    val received_at: String,
    val created_at: String
)
