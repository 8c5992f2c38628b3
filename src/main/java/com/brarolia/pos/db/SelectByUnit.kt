/*
 * Holds one row per unit, which may be null, with quantity sold, revenue in cents and line count.
 */
package com.brarolia.pos.db

data class SelectByUnit(
    val unit: String?,
    val qty_sold: Double,
    val revenue_cents: Long,
    val line_count: Long
)
