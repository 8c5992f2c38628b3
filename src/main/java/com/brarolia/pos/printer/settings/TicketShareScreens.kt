/*
 * Two Compose dialogs let the user share a sale ticket, one by email and one by WhatsApp phone
 * number. Each keeps its input in local state and checks it on every recomposition. The cleaned
 * value goes to the caller's onSend only when it is valid and isLoading is false. The caller owns
 * isLoading, and while it is true the dialog cannot be sent again, cancelled or dismissed.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.PosTextField as FormTextField
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.postsale.buildTicketMessage
import com.brarolia.pos.postsale.normalizePhone

/**
 * Email dialog: capture recipient email, optional message.
 */
@Composable
fun EmailShareDialog(
    ticketNumber: String,
    isLoading: Boolean,
    onSend: (email: String, message: String?) -> Unit,
    onDismiss: () -> Unit,
    initialEmail: String = "",
    title: String = "Enviar ticket $ticketNumber por email",
    recipientLabel: String = "Correo del cliente",
) {
    // The value is remembered without keys, so only initialEmail from the first composition seeds
    // the field. Later changes to that argument are ignored.
    var email by remember { mutableStateOf(initialEmail) }
    // The message always starts empty and is not seeded from any parameter.
    var message by remember { mutableStateOf("") }

    // Simple heuristic: "@" followed by a non-empty domain segment containing a dot.
    val emailIsValid = email.trim().let { e ->
        val at = e.indexOf('@')
        at > 0 && e.length <= 320 &&
            e.substringAfterLast('@').contains('.') &&
            !e.endsWith('.')
    }

    // The button and the Enter key share this action. The guard is repeated here because the key
    // handler bypasses the button's enabled flag.
    val handleSend = { if (emailIsValid && !isLoading) {
        val trimmedMsg = message.trim()
        // A message that is empty after trimming is sent as null, so "   " arrives as null rather
        // than a blank string.
        onSend(email.trim(), trimmedMsg.ifEmpty { null })
    } }

    // The outside-tap and back dismissal is ignored while loading, and Cancel is disabled too.
    // This keeps the dialog open until the caller clears isLoading.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        confirmButton = {
            ActionRow(
                primary = { modifier ->
                    Button(
                        onClick = handleSend,
                        modifier = modifier,
                        enabled = emailIsValid && !isLoading
                    ) {
                        // The small spinner replaces the label while the button is disabled, so
                        // its size is unchanged.
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Enviar")
                        }
                    }
                },
                secondary = { modifier ->
                    TextButton(
                        onClick = onDismiss,
                        modifier = modifier,
                        enabled = !isLoading
                    ) { Text("Cancelar") }
                }
            )
        },
        dismissButton = null,
        title = { MessageBanner(title, Icons.Default.Email, severity = Severity.Info) },
        text = {
            Column {
                // FormTextField takes its arguments by position, in this order: value, change
                // handler, modifier, label.
                FormTextField(
                    email,
                    { email = it },
                    // Enter on a hardware keyboard submits the dialog.
                    Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyUp &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            // Returning true consumes the key release so it goes no further.
                            // KeyDown events return false and still reach the field.
                            handleSend()
                            true
                        } else {
                            false
                        }
                    },
                    recipientLabel
                )
                Spacer(modifier = Modifier.height(8.dp))
                FormTextField(
                    message,
                    { message = it },
                    Modifier.fillMaxWidth(),
                    "Mensaje (opcional)",
                    singleLine = false
                )
            }
        }
    )
}

/**
 * WhatsApp dialog: capture recipient phone number and preview the message template.
 * The user clicks "Generar y abrir" to hand the phone number to [onSend].
 */
@Composable
fun WhatsAppShareDialog(
    ticketNumber: String,
    publicToken: String,
    totalCents: Long,
    isLoading: Boolean,
    onSend: (phone: String) -> Unit,
    onDismiss: () -> Unit,
    initialPhone: String = "",
) {
    // Only digits are kept, capped at 12, for the seed value as for typed input. For example, "+52
    // (55) 1234-5678" becomes "525512345678".
    var phoneInput by remember { mutableStateOf(initialPhone.filter { it.isDigit() }.take(12)) }

    // The phone counts as valid only when normalizePhone returns non-null. Its result is used only
    // for this check.
    val phoneIsValid = normalizePhone(phoneInput) != null

    // onSend receives phoneInput, the digit-only string from the field, not the value returned by
    // normalizePhone.
    val handleSend = { if (phoneIsValid && !isLoading) onSend(phoneInput) }

    // The loading behaviour matches the email dialog: while loading, dismissal is ignored and both
    // buttons are disabled.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        confirmButton = {
            ActionRow(
                primary = { modifier ->
                    Button(
                        onClick = handleSend,
                        modifier = modifier,
                        enabled = phoneIsValid && !isLoading
                    ) {
                        if (isLoading) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                        } else {
                            Text("Generar y abrir")
                        }
                    }
                },
                secondary = { modifier ->
                    TextButton(
                        onClick = onDismiss,
                        modifier = modifier,
                        enabled = !isLoading
                    ) { Text("Cancelar") }
                }
            )
        },
        dismissButton = null,
        title = {
            MessageBanner(
                "Enviar ticket $ticketNumber por WhatsApp",
                Icons.AutoMirrored.Filled.Send,
                severity = Severity.Success
            )
        },
        text = {
            Column {
                // Each edit is filtered again, so pasting "55-1234-5678" stores "5512345678".
                // Extra digits beyond 12 are dropped silently.
                FormTextField(
                    phoneInput,
                    { phoneInput = it.filter { c -> c.isDigit() }.take(12) },
                    // Enter on a hardware keyboard submits the dialog.
                    Modifier.fillMaxWidth().onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyUp &&
                            (event.key == Key.Enter || event.key == Key.NumPadEnter)
                        ) {
                            // This goes through the same guard as the button, so Enter does
                            // nothing while the number is invalid or a send is in progress.
                            handleSend()
                            true
                        } else {
                            false
                        }
                    },
                    "Teléfono (10 dígitos)"
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text("Mensaje:", style = MaterialTheme.typography.labelMedium)
                // The preview is rebuilt on every recomposition. It receives the literal text
                // "{enlace}" as its last argument, and whatever buildTicketMessage does with it
                // appears as-is in the preview.
                val preview = buildTicketMessage(publicToken, ticketNumber, totalCents, "{enlace}")
                Text(
                    preview,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    "Se abrira tu WhatsApp con el mensaje y el enlace al PDF (expira en 7 días); tu lo envias.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}
