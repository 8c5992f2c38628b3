/*
 * Shows a full-screen dialog for creating or editing a customer, drawn entirely from a
 * CustomerFormState and reporting every edit and action through callbacks. CustomerForm only
 * supplies the dialog window and its backing surface, then passes every argument unchanged to
 * CustomerFormContent. CustomerFormContent lays out a fixed header, a scrolling column of fields
 * and a fixed footer. These composables keep no field values of their own, so typed text appears
 * only after the caller feeds an updated state back in. The isEditing, isSaving, canSave and
 * isEmailInvalid flags decide the title, the button labels, which buttons are enabled, the error
 * text and whether the deactivate action appears.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.customer.model.state.CustomerFormState

/**
 * Back presses and taps outside the dialog call onCancel, the same callback used by the close icon
 * and the Cancel button.
 */
@Composable
public fun CustomerForm(
    formState: CustomerFormState,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onDeactivate: () -> Unit
) {
    // usePlatformDefaultWidth = false lifts the platform's dialog width limit, so the Surface's
    // fillMaxSize can cover the whole window instead of a centered box.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = PosPalette.background
        ) {
            CustomerFormContent(
                formState,
                onNameChange,
                onPhoneChange,
                onEmailChange,
                onNotesChange,
                onSubmit,
                onCancel,
                onDeactivate
            )
        }
    }
}

/**
 * Stacks header, divider, fields, divider and footer. Only the fields column has weight(1f), so
 * the header and footer keep their natural height and the fields fill and scroll in the space
 * between them.
 */
@Composable
private fun CustomerFormContent(
    formState: CustomerFormState,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onNotesChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
    onDeactivate: () -> Unit
) {
    // Read once so the header and footer save buttons are always enabled and disabled together.
    val canSave = formState.canSave
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PosPalette.background)
    ) {
        // Header: close action, title and quick save
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 4.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike the footer Cancel button, the close icon has no enabled flag, so it stays
            // clickable while isSaving is true.
            IconButton(onClick = onCancel) {
                Icon(imageVector = Icons.Default.Close, contentDescription = null)
            }
            // weight(1f) makes the title take all the free width in the row, which pushes the save
            // button to the right end.
            Text(
                text = if (formState.isEditing) "Editar cliente" else "Nuevo cliente",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 4.dp),
                style = PosTypography.headlineTextStyle.copy(
                    color = PosPalette.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
            )
            // Header shortcut that calls the same onSubmit as the footer Primary button and
            // switches to the same saving label.
            PosButton(
                text = if (formState.isSaving) "Guardando..." else "Guardar",
                onClick = onSubmit,
                style = ButtonStyle.Ghost,
                enabled = canSave
            )
        }
        // In the fields column below, verticalScroll is applied before imePadding and the inner
        // padding, so those paddings belong to the scrolled content.
        HorizontalDivider(color = PosPalette.divider)

        // Scrollable form fields
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PosTextField(
                value = formState.name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                label = "Nombre *",
                placeholder = "Nombre del cliente"
            )
            Column {
                // KeyboardType.Phone only chooses the on-screen keyboard. Nothing here limits the
                // value to digits or to a length, and each change goes straight to onPhoneChange.
                PosTextField(
                    value = formState.phone,
                    onValueChange = onPhoneChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = "Tel\u00e9fono",
                    placeholder = "10 d\u00edgitos",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // Caption is always shown, whatever the phone value.
                Text(
                    text = "Se usa para evitar clientes duplicados.",
                    modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                    style = PosTypography.captionTextStyle.copy(color = PosPalette.textSecondary)
                )
            }
            Column {
                // isEmailInvalid drives both the field's error styling and the message below, so
                // the two always appear together.
                PosTextField(
                    value = formState.email,
                    onValueChange = onEmailChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = "Correo (opcional)",
                    placeholder = "correo@ejemplo.com",
                    isError = formState.isEmailInvalid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                if (formState.isEmailInvalid) {
                    Text(
                        text = "Ingresa un correo v\u00e1lido (ej. correo@ejemplo.com).",
                        modifier = Modifier.padding(start = 4.dp, top = 4.dp),
                        style = PosTypography.captionTextStyle.copy(color = PosPalette.error)
                    )
                }
            }
            // singleLine = false lets the notes field grow to several lines, and the scrolling
            // column keeps it reachable.
            PosTextField(
                value = formState.notes,
                onValueChange = onNotesChange,
                modifier = Modifier.fillMaxWidth(),
                label = "Notas (opcional)",
                placeholder = "Ej. Compra al mayoreo, cr\u00e9dito a 15 d\u00edas...",
                singleLine = false
            )
            // The deactivate button appears only for an existing customer and is disabled while a
            // save is running.
            if (formState.isEditing) {
                PosButton(
                    text = "Desactivar cliente",
                    onClick = onDeactivate,
                    modifier = Modifier.padding(top = 4.dp),
                    style = ButtonStyle.Danger,
                    enabled = !formState.isSaving
                )
            }
        }
        HorizontalDivider(color = PosPalette.divider)

        // Footer actions
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Disabled during a save. weight(1f) on both footer buttons splits the row width
            // evenly after the 12 dp gap.
            PosButton(
                text = "Cancelar",
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Secondary,
                enabled = !formState.isSaving
            )
            // The label switches to the saving text while isSaving is true, but whether the button
            // is enabled depends only on canSave.
            PosButton(
                text = if (formState.isSaving) "Guardando..." else "Guardar",
                onClick = onSubmit,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Primary,
                enabled = canSave
            )
        }
    }
}
