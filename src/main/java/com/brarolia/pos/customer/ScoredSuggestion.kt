/*
 * A product suggestion: affinity fields plus the score from the ranker.
 */
package com.brarolia.pos.customer

data class ScoredSuggestion(
    val productId: String,
    val name: String,
    val sku: String,
    val baseUnit: String,
    val sellsByWeight: Boolean,
    val distinctSales: Long,
    val lastPurchaseAt: String,
    val score: Double,
)
