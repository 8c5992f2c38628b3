package com.brarolia.pos.shared.api.dto

import kotlin.test.Test
import kotlin.test.assertEquals

class RefundCalculatorTest {
    @Test
    fun `partial returns refund the paid amount pro rata and add up to it exactly`() {
        // 1000 total less 200 discount: 800 paid for 4 units.
        assertEquals(200L, RefundCalculator.lineRefundCents(1000, 200, 4.0, 0.0, 1.0))
        // 200 paid for 3 units, returned one at a time.
        val parts = listOf(0.0, 1.0, 2.0).map { RefundCalculator.lineRefundCents(200, 0, 3.0, it, 1.0) }
        assertEquals(listOf(67L, 66L, 67L), parts)
        // Nothing past the sold quantity, nothing for an empty line or a discount above the total.
        assertEquals(0L, RefundCalculator.lineRefundCents(900, 0, 3.0, 3.0, 1.0))
        assertEquals(300L, RefundCalculator.lineRefundCents(900, 0, 3.0, 2.0, 5.0))
        assertEquals(0L, RefundCalculator.lineRefundCents(900, 0, 0.0, 0.0, 1.0))
        assertEquals(0L, RefundCalculator.lineRefundCents(100, 300, 1.0, 0.0, 1.0))
    }
}
