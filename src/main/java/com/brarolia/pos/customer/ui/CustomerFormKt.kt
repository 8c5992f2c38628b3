/*
 * Renders two dialogs for customer records: a create/edit form and a notice shown when a phone
 * number already belongs to an existing customer. Each public composable wraps a private body in a
 * Compose Dialog. The form is stateless: it only reads FormState and sends every edit, submit,
 * cancel and deactivate out through callbacks. A field therefore changes on screen only when the
 * caller feeds back a new FormState. The match dialog shows a CustomerDto and offers two choices,
 * using that customer or going back to correct the phone.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar as SearchBarWithPlaceholder
import com.brarolia.pos.core.ui.components.TableCellFrame
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTextStyles
import com.brarolia.pos.core.theme.ThemeShapes as posShapes
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.customer.model.CustomerViewModel.FormState
import com.brarolia.pos.shared.api.dto.CustomerDto

/**
 * Dismissing the dialog with back or an outside tap calls onCancel, the same callback as the
 * Cancel button.
 */
@Composable
fun CustomerForm(
  state: FormState,
  onNameChange: (String) -> Unit,
  onPhoneChange: (String) -> Unit,
  onEmailChange: (String) -> Unit,
  onNotesChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
  onDeactivate: () -> Unit,
) {
  Dialog(onDismissRequest = onCancel) {
    CustomerFormDialog(
      state = state,
      onNameChange = onNameChange,
      onPhoneChange = onPhoneChange,
      onEmailChange = onEmailChange,
      onNotesChange = onNotesChange,
      onSubmit = onSubmit,
      onCancel = onCancel,
      onDeactivate = onDeactivate,
    )
  }
}

@Composable
private fun CustomerFormDialog(
  state: FormState,
  onNameChange: (String) -> Unit,
  onPhoneChange: (String) -> Unit,
  onEmailChange: (String) -> Unit,
  onNotesChange: (String) -> Unit,
  onSubmit: () -> Unit,
  onCancel: () -> Unit,
  onDeactivate: () -> Unit,
) {
  // Width is capped at 480dp, and fillMaxWidth lets the dialog use the full width on narrower
  // windows.
  TableCellFrame(
    modifier = Modifier
      .widthIn(max = 480.dp)
      .fillMaxWidth(),
  ) {
    // The vertical scroll keeps the lower fields and the buttons reachable when the dialog is
    // taller than the space left by a short window or the on-screen keyboard.
    Column(
      modifier = Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // hasId picks the title, so a FormState that carries an id is shown as editing rather than
      // creating.
      Text(
        if (state.hasId) "Editar cliente" else "Nuevo cliente",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleLarge,
      )
      // The asterisk only marks the field as required. Nothing here validates the name, and
      // whether saving is allowed comes entirely from state.canSubmit.
      SearchBarWithPlaceholder(
        query = state.name,
        onQueryChange = onNameChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Nombre *",
      )
      // KeyboardType.Phone only selects the keyboard. Typed text reaches onPhoneChange without
      // filtering, so any ten-digit rule must be applied by the caller.
      SearchBarWithPlaceholder(
        query = state.phone,
        onQueryChange = onPhoneChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Teléfono (10 dígitos)",
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
      )
      // The single isEmailInvalid flag drives both this field's error styling and the caption
      // below, so the two always appear and disappear together.
      SearchBarWithPlaceholder(
        query = state.email,
        onQueryChange = onEmailChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Correo (opcional)",
        isError = state.isEmailInvalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
      )
      if (state.isEmailInvalid) {
        Text(
          "Ingresa un correo válido (ej. correo@ejemplo.com).",
          style = PosTextStyles.caption.copy(color = PosColors.danger),
        )
      }
      // singleLine = false lets notes wrap across several lines, unlike the other fields.
      SearchBarWithPlaceholder(
        query = state.notes,
        onQueryChange = onNotesChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = "Notas (opcional)",
        singleLine = false,
      )
      // Deactivation is offered only for existing customers and is disabled while a submit is in
      // progress.
      if (state.hasId) {
        PosButton(
          text = "Desactivar cliente",
          onClick = onDeactivate,
          modifier = Modifier.fillMaxWidth(),
          style = ButtonStyle.Danger,
          enabled = !state.submitting,
        )
      }
      // The Save button's enabled state comes from canSubmit, not from submitting. Only its label
      // switches to "Guardando..." during a submit, while Cancel is disabled for that time.
      DualButton(
        primaryText = if (state.submitting) "Guardando..." else "Guardar",
        onPrimary = onSubmit,
        secondaryText = "Cancelar",
        onSecondary = onCancel,
        primaryEnabled = state.canSubmit,
        secondaryEnabled = !state.submitting,
      )
    }
  }
}

/**
 * Dismissing the dialog routes to onFixPhone, so the existing customer is used only after an
 * explicit tap on that button.
 */
@Composable
fun CustomerMatchDialog(
  dto: CustomerDto,
  onUseExisting: () -> Unit,
  onFixPhone: () -> Unit,
) {
  Dialog(onDismissRequest = onFixPhone) {
    CustomerMatchDialogBody(
      dto = dto,
      onUseExisting = onUseExisting,
      onFixPhone = onFixPhone,
    )
  }
}

@Composable
private fun CustomerMatchDialogBody(
  dto: CustomerDto,
  onUseExisting: () -> Unit,
  onFixPhone: () -> Unit,
) {
  val compactDialog = LocalWindowSizeClass.current.isCompact
  // clip comes before background so the fill takes the rounded shape, and padding comes last so it
  // insets the content inside the colored area.
  Column(
    modifier = Modifier
      .widthIn(max = 440.dp)
      .fillMaxWidth()
      .clip(posShapes.large)
      .background(PosColors.surface)
      .padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    Text(
      "Teléfono ya registrado",
      style = PosTextStyles.title.copy(color = PosColors.textPrimary, fontWeight = FontWeight.Bold),
    )
    Text(
      "Ya existe un cliente con ese teléfono. ¿Quieres usarlo en lugar de crear uno nuevo?",
      style = PosTextStyles.body.copy(color = PosColors.textSecondary),
    )
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .clip(posShapes.medium)
        .background(PosColors.surfaceVariant)
        .padding(10.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      CustomerHeader(customer = dto, avatarSize = 40.dp)
      // weight(1f) gives the name column the row width left after the header, so a long name ends
      // in an ellipsis instead of overflowing.
      Column(modifier = Modifier.weight(1f)) {
        Text(
          dto.name,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = PosTextStyles.body.copy(color = PosColors.textPrimary, fontWeight = FontWeight.SemiBold),
        )
        // The phone line is omitted when the phone is null or blank.
        dto.phone?.takeIf { it.isNotBlank() }?.let {
          Text(it, style = PosTextStyles.small.copy(color = PosColors.textSecondary))
        }
      }
    }
    // Stacked buttons on compact screens, side by side otherwise.
    if (compactDialog) {
      // On compact windows the buttons stack at full width, with the primary action on top and the
      // full label.
      PosButton("Usar cliente existente", onUseExisting, Modifier.fillMaxWidth(), ButtonStyle.Primary)
      PosButton("Corregir teléfono", onFixPhone, Modifier.fillMaxWidth(), ButtonStyle.Secondary)
    } else {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        // On wider windows the two buttons split the row equally, Secondary on the left and
        // Primary on the right, with the shorter label "Usar existente" for the half-width button.
        PosButton("Corregir teléfono", onFixPhone, Modifier.weight(1f), ButtonStyle.Secondary)
        PosButton("Usar existente", onUseExisting, Modifier.weight(1f), ButtonStyle.Primary)
      }
    }
  }
}
