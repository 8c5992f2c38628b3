/*
 * Turns key presses in the product search into view model intents: Down and Up dispatch navigation
 * intents, Enter submits the result and Escape clears the search.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SearchIntent

internal class KeyActionHandler(
    private val sink: PosSearchViewModel,
) : Function1<KeyEvent, Boolean> {
    override operator fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they are not consumed; only key-down of
        // the four handled keys returns true, and every other key is left to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        val key = event.key
        return when {
            key == Key.DirectionDown -> {
                sink.dispatch(SearchIntent.NavigateDown)
                true
            }
            key == Key.DirectionUp -> {
                sink.dispatch(SearchIntent.NavigateUp)
                true
            }
            key == Key.Enter -> {
                sink.dispatch(SearchIntent.SubmitResult)
                true
            }
            key == Key.Escape -> {
                sink.dispatch(SearchIntent.ClearSearch)
                true
            }
            else -> false
        }
    }
}
