/*
 * An aggregate waste cost in cents, held as a Double, with its row count.
 */
package com.brarolia.pos.db

data class SelectWasteCostByRange(
    val cost_cents: Double,
    val rows_count: Long
)
