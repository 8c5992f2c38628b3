/*
 * One sales summary row per unit, with quantity, lines, revenue and share.
 */
package com.brarolia.pos.reports

data class UnitSalesRow(
    val unit: String,
    val qtySold: Double,
    val lineCount: Long,
    val revenueCents: Long,
    val pctOfTotal: Double,
)
