/*
 * Pairs a product id with its net movement quantity, kept as Double.
 */
package com.brarolia.pos.db

data class SumMovementNetByProduct(
    val product_id: String,
    val net: Double
)
