/*
 * Holds one row pairing a nullable movement id with a nullable Double cost in cents.
 */
package com.brarolia.pos.db

data class SelectAdjustmentLotCostByRange(
    val movement_id: String?,
    val cost_cents: Double?
)
