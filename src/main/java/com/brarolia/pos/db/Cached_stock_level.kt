/*
 * A product's stock quantity in a named unit, with an optional minimum and last-movement details.
 */
package com.brarolia.pos.db

data class Cached_stock_level(
    val product_id: String,
    val quantity: Double,
    val unit: String,
    val minimum_stock: Double?,
    val last_movement_at: String?,
    val last_movement_type: String?,
    val updated_at: String,
)
