/*
 * Row pairing a named unit with its base unit and factor.
 */
package com.brarolia.pos.db

data class Custom_unit(
    val id: String,
    val name: String,
    val base_unit: String,
    val factor: Double,
    val is_active: Long,
)
