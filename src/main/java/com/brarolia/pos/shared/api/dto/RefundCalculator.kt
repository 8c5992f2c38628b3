package com.brarolia.pos.shared.api.dto

import kotlin.math.roundToLong

object RefundCalculator {
    /**
     * Refund in cents for returning [returnQuantity] of a sale line that sold [quantity] and already
     * had [quantityReturned] returned. The paid amount (total less discount, never below 0) is
     * prorated on the cumulative returned quantity, so the refunds of several partial returns add up
     * to exactly the paid amount once the whole line is back. Quantities past the sold one refund
     * nothing more. Example: 200 paid for 3, returned one at a time: 67, 66, 67.
     */
    fun lineRefundCents(
        lineTotalCents: Long,
        lineDiscountCents: Long,
        quantity: Double,
        quantityReturned: Double,
        returnQuantity: Double,
    ): Long {
        if (quantity <= 0.0) return 0L
        val paidCents = (lineTotalCents - lineDiscountCents).coerceAtLeast(0L)
        fun refundedUpTo(returned: Double): Long =
            (paidCents * (returned.coerceIn(0.0, quantity) / quantity)).roundToLong()
        return refundedUpTo(quantityReturned + returnQuantity) - refundedUpTo(quantityReturned)
    }
}
