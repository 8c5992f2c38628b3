/*
 * Holds a total in cents and a count of sales.
 */
package com.brarolia.pos.db

data class DashSalesTotals(
    val total_cents: Long,
    val sales_count: Long,
)
