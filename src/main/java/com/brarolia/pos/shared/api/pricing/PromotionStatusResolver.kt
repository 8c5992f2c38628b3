package com.brarolia.pos.shared.api.pricing

/**
 * Effective status of a promotion at [now]. Only ACTIVE promotions apply to a cart, the same
 * rule as PromotionQueries.selectEvaluable: published, starts_at <= now < ends_at, and under
 * both usage caps.
 */
object PromotionStatusResolver {
    enum class EffectiveStatus { DRAFT, PAUSED, SCHEDULED, ACTIVE, EXPIRED, EXHAUSTED }

    fun resolve(
        manualStatus: PromotionManualStatus,
        startsAt: Long,
        endsAt: Long,
        currentApplications: Int,
        maxApplications: Int?,
        currentDiscountCents: Long,
        maxDiscountCents: Long?,
        now: Long,
    ): EffectiveStatus = when {
        manualStatus == PromotionManualStatus.DRAFT -> EffectiveStatus.DRAFT
        // Past its end a promotion is expired whether it was paused or not.
        now >= endsAt -> EffectiveStatus.EXPIRED
        manualStatus == PromotionManualStatus.PAUSED -> EffectiveStatus.PAUSED
        (maxApplications != null && currentApplications >= maxApplications) ||
            (maxDiscountCents != null && currentDiscountCents >= maxDiscountCents) -> EffectiveStatus.EXHAUSTED
        now < startsAt -> EffectiveStatus.SCHEDULED
        else -> EffectiveStatus.ACTIVE
    }
}
