package com.brarolia.pos.cart

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.CartStateDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.sync.DeviceLockState

/**
 * Checkout of one cart: the payment being taken and the void dialog. A cash payment holds the
 * amount received as typed; card and transfer are taken for the exact total.
 */
data class CheckoutState(
    val cart: CartStateDto? = null,
    val customerId: String? = null,
    val method: PaymentMethod = PaymentMethod.CASH,
    val cashAmountText: String = "",
    val isConfirming: Boolean = false,
    val error: String? = null,
    val isSyncingCart: Boolean = false,
    val cartClaimConflict: DeviceLockState.Conflict? = null,
    val showVoidDialog: Boolean = false,
    val voidSaleId: String? = null,
    val voidReason: String = "",
    val voidError: String? = null,
) {
    val totalCents: Long get() = cart?.totalCents ?: 0L
    val tenderedCents: Long
        get() = if (method == PaymentMethod.CASH) cashAmountText.toDoubleOrNull()?.let(MoneyFormatter::toCents) ?: 0L else totalCents
    /** Negative while the amount received is short of the total. */
    val changeCents: Long get() = tenderedCents - totalCents
    val isFullyPaid: Boolean get() = cart != null && tenderedCents >= totalCents
}
