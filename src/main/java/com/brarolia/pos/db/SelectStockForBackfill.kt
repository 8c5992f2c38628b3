package com.brarolia.pos.db

/**
 * Current stock and purchase presence for a product, read for the backfill.
 */
data class SelectStockForBackfill(
    val product_id: String,
    val base_unit: String,
    val quantity: Double,
    val last_cost_cents: Long,
    val has_purchase: Boolean,
)
