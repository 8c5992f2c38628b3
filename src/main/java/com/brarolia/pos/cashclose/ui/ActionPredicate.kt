package com.brarolia.pos.cashclose.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Runs the action on a key-down of Enter and reports the event as consumed.
class ActionPredicate(private val onMatch: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up is ignored, so one press fires once. Other keys are not consumed.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            onMatch()
            true
        } else false
    }
}
