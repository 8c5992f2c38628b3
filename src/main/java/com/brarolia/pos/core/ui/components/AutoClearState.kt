/*
 * Compose state holding a nullable string that returns to null a set delay after becoming
 * non-null.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay

@Composable
fun rememberAutoClearState(timeoutMs: Long = 4_000L): MutableState<String?> {
    val state = remember { mutableStateOf<String?>(null) }
    // Keyed on the value: a different message restarts the delay, an equal one does not.
    LaunchedEffect(state.value) {
        if (state.value != null) {
            delay(timeoutMs)
            state.value = null
        }
    }
    return state
}
