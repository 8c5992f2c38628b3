package com.brarolia.pos.category

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.PriceTierDto

/**
 * Valida que ningún precio (general o por volumen) quede por debajo del
 * costo del producto.
 */
object BelowCostValidator {

    /** Cierto si [priceCents] es menor que el costo conocido (>0). */
    fun isBelowCost(priceCents: Long, costCents: Long?): Boolean =
        costCents != null && costCents > 0 && priceCents < costCents

    /**
     * Devuelve los escalones cuyo precio queda por debajo del costo del producto.
     * Si [costCents] es nulo o <= 0 no hay con qué comparar: nada se marca inválido.
     */
    fun belowCostTiers(tiers: List<PriceTierDto>, costCents: Long?): List<TierBelowCost> {
        // Checked once up front so a missing or non-positive cost returns an empty list without
        // converting any tier price.
        if (costCents == null || costCents <= 0) return emptyList()
        return tiers.mapNotNull { tier ->
            val price = MoneyFormatter.toCents(tier.pricePerUnit)
            // A tier whose price converts to 0 or less is never flagged. Only positive prices are
            // compared with the cost.
            if (price > 0 && isBelowCost(price, costCents)) {
                TierBelowCost(tier = tier, priceCents = price, costCents = costCents)
            } else {
                null
            }
        }
    }

    /** Rango legible de un escalón, p. ej. "50 a 99" o "200 o más". */
    fun formatRange(tier: PriceTierDto): String {
        val from = MoneyFormatter.formatCompact(tier.minQuantity)
        // A null maxQuantity is an open-ended tier, e.g. minQuantity 200 gives "200 o más".
        val upper = tier.maxQuantity
        return if (upper == null) "$from o más" else "$from a ${MoneyFormatter.formatCompact(upper)}"
    }

    /**
     * Mensaje de aviso para [tiers]; null si la lista está vacía.
     * Con [priceCount] <= 1 se habla de "El precio"; si no, se citan
     * todos los rangos por debajo del costo.
     */
    fun buildWarning(tiers: List<TierBelowCost>, priceCount: Int): String? {
        if (tiers.isEmpty()) return null
        // Entries from belowCostTiers all carry the same cost, so the first one labels the whole
        // message.
        val costLabel = MoneyFormatter.formatCents(tiers.first().costCents)
        // With one price, only the first entry is quoted and any others are not named.
        return if (priceCount <= 1) {
            val t = tiers.first()
            "El precio (${MoneyFormatter.formatCents(t.priceCents)}) es menor al costo del " +
                "producto ($costLabel). Súbelo para poder guardar."
        } else {
            val detail = tiers.joinToString("; ") { t ->
                "${formatRange(t.tier)}: ${MoneyFormatter.formatCents(t.priceCents)}"
            }
            "Estos precios quedan por debajo del costo del producto ($costLabel): $detail. " +
                "Súbelos para poder guardar."
        }
    }
}
