/*
 * Per-product purchased quantity; qty is nullable, so callers must handle null.
 */
package com.brarolia.pos.db

data class SumPurchasedByProduct(
    val product_id: String,
    val qty: Double?
)
