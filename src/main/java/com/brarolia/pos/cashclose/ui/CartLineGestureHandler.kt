/*
 * Turns key-down events into checkout callbacks, reading the shared state's paid and confirming
 * flags again on every press; key-up events and keys other than Enter and Escape return false so
 * they pass on.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.brarolia.pos.cart.CheckoutState

internal class CartLineGestureHandler(
    private val state: CheckoutState,
    private val onFullyPaid: () -> Unit,
    private val onNotPaid: () -> Unit,
    private val onMatched: () -> Unit,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val eventType = keyEvent.type
        // Only key-down events are handled
        if (eventType == KeyEventType.KeyDown) {
            val key = keyEvent.key
            if (key == Key.Enter || key == Key.NumPadEnter) {
                if (state.isFullyPaid && !state.isConfirming) {
                    onFullyPaid()
                } else if (!state.isFullyPaid) {
                    onNotPaid()
                }
                // Enter is consumed even when the cart is fully paid and already confirming, a
                // case where no callback runs, so the press does not pass on.
                return true
            } else if (key == Key.Escape) {
                onMatched()
                return true
            }
            return false
        } else {
            return false
        }
    }
}
