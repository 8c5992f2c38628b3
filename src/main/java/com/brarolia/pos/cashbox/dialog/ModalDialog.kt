package com.brarolia.pos.cashbox.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Diálogo informativo con una sola acción, que lo cierra.
 *
 * @param onDismiss Se invoca al pulsar la acción o al descartar el diálogo.
 */
@Composable
fun PosModal(
    onDismiss: () -> Unit
) {
    // The button and an outside dismissal share onDismiss, so the caller sees one close path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // All texts are fixed and no parameter changes them.
                Text("Entendido")
            }
        },
        title = { Text("Aviso") },
        text = { Text("Esta función estará disponible próximamente.") }
    )
}
