/*
 * Checks the shared pricing rules without a database: which price tier a quantity gets, which
 * single promotion a line gets, and a promotion's effective status from its manual status and time
 * window.
 */
package com.brarolia.pos.shared.api.pricing

import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.pricing.PromotionEngine.DiscountType
import com.brarolia.pos.shared.api.pricing.PromotionEngine.PromotionCandidate
import com.brarolia.pos.shared.api.pricing.PromotionEngine.PromotionScope
import com.brarolia.pos.shared.api.pricing.PromotionStatusResolver.EffectiveStatus
import kotlin.test.Test
import kotlin.test.assertEquals

class PricingRulesTest {
    /**
     * Tiers run from 1 to 9 at 18.0 and from 10 to 49 at 16.5; a null maximum leaves t3 open from
     * 50 up.
     */
    private val tiers = listOf(
        PriceTierDto("t1", 1.0, 9.0, 18.0),
        PriceTierDto("t2", 10.0, 49.0, 16.5),
        PriceTierDto("t3", 50.0, null, 15.0),
    )

    @Test
    fun `the tier is chosen by quantity`() {
        // 9.0 is the maximum of t1 and still gets its price.
        assertEquals(18.0, PriceTierResolver.resolvePrice(9.0, tiers))
        assertEquals(16.5, PriceTierResolver.resolvePrice(10.0, tiers))
        // A weighed 0.75 below the first tier's minimum takes the base price.
        assertEquals(13.5, PriceTierResolver.resolveLineTotal(0.75, tiers)!!.lineTotal)
        // 0.75 × 18.0 = 13.5 above; 60 falls in the open-ended t3, so 60 × 15.0 = 900.0.
        val line = PriceTierResolver.resolveLineTotal(60.0, tiers)!!
        assertEquals("t3", line.tierApplied.id)
        assertEquals(900.0, line.lineTotal)
        // The base price is that of the first tier.
        assertEquals(18.0, PriceTierResolver.getBasePrice(tiers))
    }

    /**
     * Builds a product-scoped candidate whose name is its id.
     */
    private fun promo(id: String, type: DiscountType, value: Double, priority: Int) =
        PromotionCandidate(id, id, type, value, priority, PromotionScope.PRODUCT)

    @Test
    fun `a percent and an amount promotion on a line`() {
        // 3 units at $50.00: 15% of the line, or $5 off each unit.
        val percent = PromotionEngine.evaluateLine(15000, 5000, 3.0, listOf(promo("pct", DiscountType.PERCENTAGE, 15.0, 0)))!!
        // 15% of 15000 = 2250, leaving 12750.
        assertEquals(2250, percent.discountCents)
        assertEquals(12750, percent.discountedLineTotalCents)
        val amount = PromotionEngine.evaluateLine(15000, 5000, 3.0, listOf(promo("amt", DiscountType.FIXED_AMOUNT, 5.0, 0)))!!
        // 500 cents off each of 3 units = 1500.
        assertEquals(1500, amount.discountCents)
        // Priority wins over size; only one promotion applies.
        val both = listOf(promo("pct", DiscountType.PERCENTAGE, 15.0, 0), promo("amt", DiscountType.FIXED_AMOUNT, 5.0, 1))
        // amt at priority 1 beats pct at priority 0, though pct's 2250 discount is larger.
        assertEquals("amt", PromotionEngine.evaluateLine(15000, 5000, 3.0, both)!!.promotionId)
    }

    @Test
    fun `only a published promotion inside its window is active`() {
        // Window from 100 to 200 with no caps on uses or discount.
        fun status(manual: PromotionManualStatus, now: Long) =
            PromotionStatusResolver.resolve(manual, startsAt = 100, endsAt = 200, currentApplications = 0,
                maxApplications = null, currentDiscountCents = 0, maxDiscountCents = null, now = now)
        assertEquals(EffectiveStatus.ACTIVE, status(PromotionManualStatus.PUBLISHED, 150))
        assertEquals(EffectiveStatus.PAUSED, status(PromotionManualStatus.PAUSED, 150))
        // At now = endsAt the promotion is already EXPIRED, so the end of the window is not
        // included.
        assertEquals(EffectiveStatus.EXPIRED, status(PromotionManualStatus.PUBLISHED, 200))
    }
}
