/*
 * Shows the fixed snackbar asking the user to claim the register on this device before selling.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarHostState

class ClaimRegisterMessage(private val snackbarHostState: SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("Reclama la caja para vender en este equipo.")
    }
}
