package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.PriceTierDto

/** Escalón que quedó por debajo del costo del producto. */
data class TierBelowCost(
    val tier: PriceTierDto,
    val priceCents: Long,
    val costCents: Long,
) {
    /**
     * Positive for entries built by belowCostTiers, e.g. cost 1500 and price 1200 give 300.
     */
    val differenceCents: Long get() = costCents - priceCents
}
