/*
 * Pairs a sale item id with its cogs_cents value, a Double that may be null.
 */
package com.brarolia.pos.db

data class SelectCogsBySale(
    val sale_item_id: String,
    val cogs_cents: Double?
)
