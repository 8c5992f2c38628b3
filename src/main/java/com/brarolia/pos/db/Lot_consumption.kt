/*
 * Records a product quantity consumed at a unit cost in cents, optionally tied to a lot, movement,
 * sale and sale item.
 */
package com.brarolia.pos.db

public data class Lot_consumption(
    val id: String,
    val lot_id: String?,
    val product_id: String,
    val movement_id: String?,
    val sale_id: String?,
    val sale_item_id: String?,
    val quantity: Double,
    val unit_cost_cents: Long,
    val is_estimated: Long,
    val consumed_at: String
)
