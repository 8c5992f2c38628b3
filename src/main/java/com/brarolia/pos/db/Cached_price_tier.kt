/*
 * Per-unit price of a product over a quantity range, whose upper bound may be null.
 */
package com.brarolia.pos.db

data class Cached_price_tier(
    val id: String,
    val product_id: String,
    val min_quantity: Double,
    val max_quantity: Double?,
    val price_per_unit: Double,
)
