/*
 * Key handler for a quantity text field. Only an Enter key-down acts: it passes the current text,
 * onValid and a setter for editing to applyQuantityChange, then returns true so the event is
 * consumed. Every other event returns false.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class InputValidator(
    private val onValid: (Double) -> Unit,
    private val text: MutableState<String>,
    private val editing: MutableState<Boolean>
) : (KeyEvent) -> Boolean {

    override fun invoke(it: KeyEvent): Boolean {
        val handled =
            if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                applyQuantityChange(text.value, onValid) { editing.value = it }
                true
            } else {
                false
            }
        return handled
    }
}
