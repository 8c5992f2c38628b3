package com.brarolia.pos.db

/**
 * Movimiento de inventario de un producto.
 */
data class Inventory_movement(
    val id: String,
    val folio: String,
    val tenant_id: String,
    val branch_id: String,
    val product_id: String,
    val product_name: String,
    val sku: String?,
    val movement_type: String,
    val direction: String,
    val quantity: Double,        // cantidad en unidad origen
    val unit: String,            // unidad origen
    val quantity_base: Double,
    val base_unit: String,
    val stock_before: Double,
    val stock_after: Double,
    val cost_per_unit_cents: Long?,
    val reference: String?,
    val notes: String?,
    val sale_id: String?,
    val sale_item_id: String?,
    val user_id: String,
    val created_at: String,
    val synced_at: String?
)
