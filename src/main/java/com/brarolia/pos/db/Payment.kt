/*
 * Records one payment toward a sale, with its method and an amount in cents.
 */
package com.brarolia.pos.db

public data class Payment(
    val id: String,
    val sale_id: String,
    val method: String,
    val amount_cents: Long,
    val created_at: String
)
