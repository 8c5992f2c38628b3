/*
 * Wraps the given modifier so that tapping the element clears focus from whatever holds it.
 */
package com.brarolia.pos.core.shortcuts

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

/** Clears the current focus when the element is tapped. */
@Composable
fun registerKeyHandler(modifier: Modifier): Modifier {
    val focusManager = LocalFocusManager.current

    // The Unit key keeps one gesture coroutine across recompositions instead of restarting it each
    // time.
    return modifier.pointerInput(Unit) {
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
