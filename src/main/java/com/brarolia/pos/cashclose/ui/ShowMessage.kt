/*
 * Shows a message chosen by the caller in a snackbar and suspends until it is dismissed.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarHostState

class ShowMessage(private val snackbarHostState: SnackbarHostState, private val message: String) {
    suspend fun show() {
        snackbarHostState.showSnackbar(message)
    }
}
