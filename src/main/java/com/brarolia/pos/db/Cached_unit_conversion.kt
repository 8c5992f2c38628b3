/*
 * Stores a per-product factor relating from_unit to to_unit.
 */
package com.brarolia.pos.db

data class Cached_unit_conversion(
    val id: String,
    val product_id: String,
    val from_unit: String,
    val to_unit: String,
    val factor: Double,
)
