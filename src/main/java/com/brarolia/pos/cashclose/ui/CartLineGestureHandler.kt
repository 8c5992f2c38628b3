package com.brarolia.pos.cashclose.ui

import com.brarolia.pos.cart.CheckoutState

/**
 * Maps key events to the three callbacks and returns true only when the key is consumed.
 */
internal class CartLineGestureHandler(
    private val state: CheckoutState,
    private val onFullyPaid: () -> Unit,
    private val onNotPaid: () -> Unit,
    private val onMatched: () -> Unit,
) : Function1<androidx.compose.e.j.b.c, Boolean> {
    override fun invoke(keyEvent: androidx.compose.e.j.b.c): Boolean {
        val nativeKey = keyEvent.a()
        val eventType = androidx.compose.e.j.b.e.d(nativeKey)
        // Only key-down events are handled
        if (androidx.compose.e.j.b.d.a(eventType, androidx.compose.e.j.b.d.a.c())) {
            val key = androidx.compose.e.j.b.e.b(nativeKey)
            // Either key is consumed even when no callback runs: fully paid while confirming calls
            // nothing but still returns true.
            if (androidx.compose.e.j.b.b_2.a(key, androidx.compose.e.j.b.b_2.a.D()) || androidx.compose.e.j.b.b_2.a(key, androidx.compose.e.j.b.b_2.a.ac())) {
                if (state.isFullyPaid() && !state.isConfirming()) {
                    onFullyPaid()
                } else if (!state.isFullyPaid()) {
                    onNotPaid()
                }
                return true
            } else if (androidx.compose.e.j.b.b_2.a(key, androidx.compose.e.j.b.b_2.a.G())) {
                onMatched()
                return true
            }
            return false
        } else {
            return false
        }
    }
}
