/*
 * Bundles a purchase count, cents total and nullable last-purchase time.
 */
package com.brarolia.pos.db

data class CustomerAggregates(
    val purchase_count: Long,
    val total_cents: Long,
    val last_purchase_at: String?,
)
