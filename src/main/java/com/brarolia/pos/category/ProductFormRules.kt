/*
 * Save gate: requires non-blank name and SKU, and one or more tiers, all priced above zero and
 * none below cost.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.PriceTierDto

fun canSaveProduct(
    name: String,
    sku: String,
    tiers: List<PriceTierDto>,
    costCents: Long?,
): Boolean =
    name.isNotBlank() &&
        sku.isNotBlank() &&
        tiers.isNotEmpty() &&
        tiers.all { it.pricePerUnit > 0 } &&
        BelowCostValidator.belowCostTiers(tiers, costCents).isEmpty()
