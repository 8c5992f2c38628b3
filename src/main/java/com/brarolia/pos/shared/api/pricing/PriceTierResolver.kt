package com.brarolia.pos.shared.api.pricing

import com.brarolia.pos.shared.api.dto.PriceTierDto

/**
 * Volume pricing: a quantity in base units is priced at the tier with the highest minQuantity it
 * reaches. Tier ranges read "min a max", so a well-formed list has no gaps; a fractional quantity
 * between two ranges (99.5 between 50–99 and 100+) stays on the lower tier.
 */
object PriceTierResolver {
    data class LineTotal(val unitPrice: Double, val lineTotal: Double, val tierApplied: PriceTierDto)

    /**
     * The tier for [quantity]; a quantity below every tier's minimum (0.75 kg where the first tier
     * starts at 1) takes the base tier. Null only without tiers.
     */
    private fun resolveTier(quantity: Double, tiers: List<PriceTierDto>): PriceTierDto? =
        tiers.filter { quantity >= it.minQuantity }.maxByOrNull { it.minQuantity } ?: tiers.minByOrNull { it.minQuantity }

    fun resolvePrice(quantity: Double, tiers: List<PriceTierDto>): Double? = resolveTier(quantity, tiers)?.pricePerUnit

    fun resolveLineTotal(quantity: Double, tiers: List<PriceTierDto>): LineTotal? =
        resolveTier(quantity, tiers)?.let { LineTotal(it.pricePerUnit, it.pricePerUnit * quantity, it) }

    /** The single-unit price: the tier with the lowest minimum. */
    fun getBasePrice(tiers: List<PriceTierDto>): Double? = tiers.minByOrNull { it.minQuantity }?.pricePerUnit
}
