/*
 * Pairs a product id with its non-null cogs_cents total, stored as a Double.
 */
package com.brarolia.pos.db

data class SelectCogsByProduct(
    val product_id: String,
    val cogs_cents: Double
)
