/*
 * A selectable unit with its label, a numeric factor and whether it is the base unit.
 */
package com.brarolia.pos.sync

data class UnitOption(
    val unit: String,
    val label: String,
    val factor: Double,
    val isBase: Boolean,
)
