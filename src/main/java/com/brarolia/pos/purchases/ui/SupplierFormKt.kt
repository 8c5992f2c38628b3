/*
 * Shows a form for creating or editing a supplier draft. On compact windows it uses a scaffold
 * with a title and action slot, and on wider windows it uses a centered dialog with a card of
 * bounded width. Both layouts share FormFields for the inputs and ActionButtons for save and
 * cancel. Nothing is held locally: each edit is sent to the view model as a FieldChanged action,
 * and the displayed values come only from the draft passed back in. Save sends Save, while cancel
 * and every dismissal send Back.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.material3.Surface
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.SupplierDraft
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.SupplierField
import com.brarolia.pos.core.ui.components.Dialog as DialogScaffold
import com.brarolia.pos.core.ui.components.DualButton as FormActionButtons
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes

/**
 * Takes the draft as the source of every field value and of the title. canSave only enables the
 * save button and is combined with the draft's read-only flag.
 */
@Composable
fun SupplierScreen(draft: SupplierDraft, canSave: Boolean, viewModel: PurchaseViewModel) {
    val windowSizeClass = LocalWindowSizeClass.current
    // This flag alone picks the layout. The compact branch stacks every field, and the wide branch
    // uses the dialog card with RFC and phone on one row.
    val isCompact = windowSizeClass.isCompact
    // A null id means the draft is new. For example, id null gives "Nuevo proveedor" and any id
    // gives "Editar proveedor". FormCard repeats the same test for its own heading.
    val title = if (draft.id == null) "Nuevo proveedor" else "Editar proveedor"

    if (isCompact) {
        // Compact → scaffold with title, scrollable fields and the action buttons
        DialogScaffold(
            onDismiss   = { navigateUp(viewModel) },
            title       = title,
            actions     = { ActionButtons(draft, canSave, viewModel, true) },
        ) {
            // weight(1f) gives the scrolling field column the space left in the scaffold's
            // content, so a long form scrolls inside it. The 20dp horizontal padding comes after
            // the scroll modifier, so it sits inside the scrolling area.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                FormFields(draft, viewModel, false)
            }
        }
    } else {
        // Wider screens → dialog hosting the form card
        Dialog(onDismissRequest = { navigateBack(viewModel) }) {
            // The Surface supplies the dialog's shape and color around the card.
            Surface(
                shape = ThemeShapes.dialog,
                color = PosColors.surface,
            ) {
                FormCard(draft, canSave, viewModel)
            }
        }
    }
}

// ── Form card ────────────────────────────────────────────────────────────────

@Composable
private fun FormCard(draft: SupplierDraft, canSave: Boolean, viewModel: PurchaseViewModel) {
    // The order of modifiers matters. Clip and background come first, so padding sits inside the
    // colored card. widthIn keeps the card between 360 and 520 dp wide.
    Column(
        modifier = Modifier
            .clip(ThemeShapes.dialog)
            .background(PosColors.surface)
            .widthIn(min = 360.dp, max = 520.dp)
            .padding(24.dp),
    ) {
        Text(
            text  = if (draft.id == null) "Nuevo proveedor" else "Editar proveedor",
            color = PosColors.textPrimary,
            style = PosTypography.bodyTextStyle,
        )
        Spacer(Modifier.height(16.dp))
        // Only the fields scroll. The heading above and the buttons below stay fixed, so save and
        // cancel stay reachable.
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
            FormFields(draft, viewModel, true)
        }
        Spacer(Modifier.height(16.dp))
        ActionButtons(draft, canSave, viewModel, false)
    }
}

// ── Action buttons ────────────────────────────────────────────────────────────

@Composable
private fun ActionButtons(draft: SupplierDraft, canSave: Boolean, viewModel: PurchaseViewModel, compact: Boolean) {
    // Save is enabled only when the draft is not read-only and canSave is true. For example, a
    // read-only draft with canSave true still gets a disabled save button. Cancel has no enabled
    // condition.
    FormActionButtons(
        primaryText    = "Guardar",
        onPrimary      = { onSaveClicked(viewModel) },
        secondaryText  = "Cancelar",
        onSecondary    = { onDismissClicked(viewModel) },
        primaryEnabled = !draft.isReadOnly && canSave,
        compact        = compact,
    )
}

// ── Form fields ───────────────────────────────────────────────────────────────

// twoColumns places RFC and phone side by side
@Composable
private fun FormFields(draft: SupplierDraft, viewModel: PurchaseViewModel, twoColumns: Boolean) {
    // Each field is a separate child, so the 10dp gap applies between every pair of fields.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PosTextField(
            value             = draft.name,
            onValueChange     = { dispatchFieldChange(viewModel, SupplierField.NAME, it) },
            modifier          = Modifier.fillMaxWidth(),
            label             = "Nombre *",
            placeholder       = "Razón social o nombre",
        )
        // Both branches bind the same RFC and phone values and dispatch the same fields; only the
        // arrangement differs. In the row, each field has weight 1f, so they split the width
        // equally after the 12dp gap.
        if (twoColumns) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                PosTextField(
                    value             = draft.rfc,
                    onValueChange     = { dispatchFieldChange(viewModel, SupplierField.RFC, it) },
                    modifier          = Modifier.weight(1f),
                    label             = "RFC",
                )
                PosTextField(
                    value             = draft.phone,
                    onValueChange     = { dispatchFieldChange(viewModel, SupplierField.PHONE, it) },
                    modifier          = Modifier.weight(1f),
                    label             = "Teléfono",
                    keyboardOptions   = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        } else {
            PosTextField(
                value             = draft.rfc,
                onValueChange     = { dispatchFieldChange(viewModel, SupplierField.RFC, it) },
                modifier          = Modifier.fillMaxWidth(),
                label             = "RFC",
            )
            PosTextField(
                value             = draft.phone,
                onValueChange     = { dispatchFieldChange(viewModel, SupplierField.PHONE, it) },
                modifier          = Modifier.fillMaxWidth(),
                label             = "Teléfono",
                keyboardOptions   = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        }
        PosTextField(
            value             = draft.email,
            onValueChange     = { dispatchFieldChange(viewModel, SupplierField.EMAIL, it) },
            modifier          = Modifier.fillMaxWidth(),
            label             = "Email",
            keyboardOptions   = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        PosTextField(
            value             = draft.address,
            onValueChange     = { dispatchFieldChange(viewModel, SupplierField.ADDRESS, it) },
            modifier          = Modifier.fillMaxWidth(),
            label             = "Dirección",
        )
        PosTextField(
            value             = draft.contact,
            onValueChange     = { dispatchFieldChange(viewModel, SupplierField.CONTACT, it) },
            modifier          = Modifier.fillMaxWidth(),
            label             = "Contacto",
        )
        // Notes is the only multi-line field. heightIn keeps it at least 72dp tall even when it is
        // empty.
        PosTextField(
            value             = draft.notes,
            onValueChange     = { dispatchFieldChange(viewModel, SupplierField.NOTES, it) },
            modifier          = Modifier.fillMaxWidth().heightIn(min = 72.dp),
            label             = "Notas",
            placeholder       = "Días de entrega, crédito, condiciones…",
            singleLine        = false,
        )
    }
}

// ── Action dispatch ───────────────────────────────────────────────────────────

private fun navigateUp(viewModel: PurchaseViewModel): Unit = viewModel.onAction(PurchaseAction.Back)
/**
 * Dismissing the dialog sends the same Back action as the scaffold's dismiss and the cancel
 * button. All three helpers therefore end the form the same way.
 */
private fun navigateBack(viewModel: PurchaseViewModel): Unit = viewModel.onAction(PurchaseAction.Back)
/**
 * Save carries no field data. The view model is expected to act on the draft it already holds,
 * since every edit was dispatched as it happened.
 */
private fun onSaveClicked(viewModel: PurchaseViewModel): Unit = viewModel.onAction(PurchaseAction.Save)
private fun onDismissClicked(viewModel: PurchaseViewModel): Unit = viewModel.onAction(PurchaseAction.Back)

/**
 * Each keystroke sends the whole new text for one field, identified by the enum. Fields show only
 * draft values, so a change the view model does not apply to the draft is not shown.
 */
private fun dispatchFieldChange(viewModel: PurchaseViewModel, field: SupplierField, value: String): Unit {
    viewModel.onAction(PurchaseAction.FieldChanged(field, value))
}
