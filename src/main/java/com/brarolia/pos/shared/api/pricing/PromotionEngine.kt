package com.brarolia.pos.shared.api.pricing

import kotlin.math.roundToLong

/**
 * Automatic promotions on a cart line. Of the candidates that match a line, the one with the
 * highest priority applies (a tie goes to the larger discount, then to list order); at most one
 * promotion applies per line.
 */
object PromotionEngine {
    /** PERCENTAGE: [PromotionCandidate.discountValue] percent of the line. FIXED_AMOUNT: that many pesos off each unit. */
    enum class DiscountType { PERCENTAGE, FIXED_AMOUNT }

    enum class PromotionScope { PRODUCT, CATEGORY }

    data class PromotionCandidate(
        val id: String,
        val name: String,
        val discountType: DiscountType,
        val discountValue: Double,
        val priority: Int,
        val scope: PromotionScope,
    )

    data class LineDiscount(
        val promotionId: String,
        val promotionName: String,
        val discountCents: Long,
        val discountedLineTotalCents: Long,
    )

    /** The discount [promotions] give a line, or null when none takes anything off. */
    fun evaluateLine(
        lineTotalCents: Long,
        unitPriceCents: Long,
        quantity: Double,
        promotions: List<PromotionCandidate>,
    ): LineDiscount? {
        if (lineTotalCents <= 0) return null
        val best = promotions
            .map { it to discountCents(it, lineTotalCents, unitPriceCents, quantity) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<PromotionCandidate, Long>> { it.first.priority }.thenByDescending { it.second })
            .firstOrNull() ?: return null
        val (promo, discount) = best
        return LineDiscount(promo.id, promo.name, discount, lineTotalCents - discount)
    }

    // Never more than the line itself.
    private fun discountCents(p: PromotionCandidate, lineTotalCents: Long, unitPriceCents: Long, quantity: Double): Long {
        val raw = when (p.discountType) {
            DiscountType.PERCENTAGE -> lineTotalCents * p.discountValue / 100.0
            DiscountType.FIXED_AMOUNT -> minOf((p.discountValue * 100).roundToLong(), unitPriceCents) * quantity
        }
        return raw.roundToLong().coerceIn(0L, lineTotalCents)
    }
}
