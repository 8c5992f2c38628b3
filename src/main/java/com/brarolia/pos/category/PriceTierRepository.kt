package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.PriceTierDto

/**
 * Access to a product's price tiers and to applying price overrides on them.
 */
interface PriceTierRepository {
    suspend fun fetchPriceTiers(productId: String): List<PriceTierDto>
    /**
     * Override keys are tier ids. An empty map succeeds with an empty list, not with the current
     * tiers.
     */
    suspend fun applyPriceOverrides(productId: String, overrides: Map<String, Double>): Result<List<PriceTierDto>>
    /** The product's current cost in cents, or null when none is known. */
    fun loadLocalPriceTiers(productId: String): Long?
}
