/*
 * Immutable row pairing a movement type and direction with a count and quantity.
 */
package com.brarolia.pos.db

data class SelectMovementSummary(
    val movement_type: String,
    val direction: String,
    val total_movements: Long,
    val total_quantity: Double,
)
