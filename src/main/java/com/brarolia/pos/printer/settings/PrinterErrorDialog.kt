/*
 * Shows an alert dialog for a failed print with three actions (retry, view ticket and ignore),
 * each passed straight to a caller callback. Dismissing the dialog from outside also calls
 * onDismiss. The window size class picks the layout: compact screens stack all three buttons
 * full-width in the confirm slot, and wider screens split them between the dismiss and confirm
 * slots. The body shows the title text or a fallback, then a fixed hint, then the folio only when
 * it is not blank.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass

@Composable
internal fun ShowPrinterError(
    title: String,
    folio: String,
    onRetry: () -> Unit,
    onViewTicket: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This is read from a composition local, so a change of window size class recomposes the
    // dialog and switches the layout.
    val isCompact = LocalWindowSizeClass.current.isCompact
    AlertDialog(
        onDismissRequest = onDismiss,
        // On compact screens all actions are stacked in the confirm slot instead
        dismissButton = if (isCompact) null else {
            {
                // Wide layout: Ignorar and Ver ticket sit beside the Reintentar confirm button,
                // giving the same three actions as the compact column.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PosButton(text = "Ignorar", onClick = onDismiss, style = ButtonStyle.Ghost)
                    PosButton(text = "Ver ticket", onClick = onViewTicket, style = ButtonStyle.Secondary)
                }
            }
        },
        confirmButton = {
            if (isCompact) {
                // From top to bottom the buttons are Reintentar with the default style, Ver ticket
                // as Secondary and Ignorar as Ghost, all full width.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PosButton(text = "Reintentar", onClick = onRetry, modifier = Modifier.fillMaxWidth())
                    PosButton(
                        text = "Ver ticket",
                        onClick = onViewTicket,
                        modifier = Modifier.fillMaxWidth(),
                        style = ButtonStyle.Secondary,
                    )
                    PosButton(
                        text = "Ignorar",
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        style = ButtonStyle.Ghost,
                    )
                }
            } else {
                // Only Reintentar goes here, because the other two buttons are already in the
                // dismiss slot and would otherwise show twice.
                PosButton(text = "Reintentar", onClick = onRetry)
            }
        },
        title = { Text(text = "Error de impresión") },
        text = {
            val message = title.ifBlank { "La impresora no responde." }
            Column {
                // The message comes from ifBlank, so a title such as "  " falls back to the fixed
                // no-response text.
                Text(text = message, style = MaterialTheme.typography.titleMedium)
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Verifique que la impresora este encendida y conectada correctamente.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The spacer and the folio line are skipped together when the folio is blank, so
                // no empty gap is left under the hint.
                if (folio.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Folio: $folio",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}
