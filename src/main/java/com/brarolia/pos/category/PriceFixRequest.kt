package com.brarolia.pos.category

/**
 * Request to fix the prices of a product whose tiers are listed in [offenders].
 */
data class PriceFixRequest(
    val productId: String,
    val productName: String,
    val baseUnit: String,
    val costCents: Long,
    val offenders: kotlin.collections.List<TierBelowCost>,
    val multiTier: Boolean,
)
