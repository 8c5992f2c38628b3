/*
 * Renders the purchase draft form from a PurchaseUiState and sends every user intent to
 * PurchaseViewModel as a PurchaseAction. The form has a header, supplier and invoice fields, the
 * item lines, a summary panel with a total, and a bottom bar. The only local state is whether the
 * product picker dialog is open; all displayed data comes from uiState. Opening the picker for a
 * new product also sends an empty product query. The picker's close callback sends Dismiss, which
 * keeps the view model in step with the dialog. The window size class decides whether fields are
 * stacked or placed side by side, and where the add-product button goes.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.TotalRow
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.purchases.ui.components.AddFirstProductButton
import com.brarolia.pos.pricing.ui.CartItemRow
import com.brarolia.pos.pricing.ui.FieldLabel
import com.brarolia.pos.purchases.ui.components.DetailHeader
import com.brarolia.pos.purchases.ui.components.DetailScaffold as PurchaseFormScaffold
import com.brarolia.pos.pricing.ui.PurchaseSummary
import com.brarolia.pos.pricing.ui.PurchaseSummaryRow
import com.brarolia.pos.pricing.ui.SupplierDropdown
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseUiState

@Composable
fun PurchaseScreen(uiState: PurchaseUiState, viewModel: PurchaseViewModel) {
    // With no draft the screen emits nothing. The early return also skips the remember below, so
    // the picker flag exists only while a draft is present.
    val draft = uiState.draft ?: return
    val isCompact = LocalWindowSizeClass.current.isCompact
    // Shown both when adding a product and when editing an existing line.
    var showProductPicker by remember { mutableStateOf(false) }
    // Each time the picker opens for a new line, an empty query is sent, so the product search in
    // the view model starts reset.
    val onAddProduct = {
        showProductPicker = true
        viewModel.onAction(PurchaseAction.SetProductQuery(""))
    }
    // Confirmation is disabled only while a save is in progress, which also stops a second tap
    // from sending ConfirmPurchase again mid-save.
    val canConfirm = !draft.isSaving
    // This is null when no supplier is chosen or the chosen id is not in the list; the supplier
    // summary row is then dropped by listOfNotNull.
    val supplierName = uiState.suppliers.firstOrNull { it.id == draft.supplierId }?.name

    PurchaseFormScaffold(
        header = {
            val title = if (draft.folio != null) "Editar borrador —" else "Nueva compra"
            DetailHeader(
                title = title,
                headline = draft.folio,
                subtitle = "Borrador · el inventario se mueve al recibir, no al confirmar",
                onNavigationClick = { viewModel.onAction(PurchaseAction.Close) },
            )
        },
        summary = {
            PurchaseSummary(
                listOfNotNull(
                    PurchaseSummaryRow("Partidas", draft.items.size.toString()),
                    PurchaseSummaryRow("Piezas base", formatQuantity(draft.items.sumLineQuantities())),
                    if (supplierName != null) PurchaseSummaryRow("Proveedor", supplierName, false) else null,
                ),
                formatCents(draft.totalEstimatedCents),
                note = "Al confirmar se genera el folio y la compra queda pendiente de recepción. El costo entra al inventario cuando recibes la mercancía.",
            ) {
                // These dispatch the same actions as the bottom bar buttons, so either placement
                // behaves identically.
                PosButton(
                    "Confirmar compra",
                    { viewModel.onAction(PurchaseAction.ConfirmPurchase) },
                    Modifier.fillMaxWidth(),
                    enabled = canConfirm,
                )
                PosButton(
                    "Cancelar",
                    { viewModel.onAction(PurchaseAction.Close) },
                    Modifier.fillMaxWidth(),
                    ButtonStyle.Secondary,
                )
            }
        },
        bottomBar = {
            TotalRow(label = "Total", value = formatCents(draft.totalEstimatedCents)) { fillWidth ->
                val buttonModifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier
                // TotalRow reports through fillWidth whether its buttons should stretch. Here
                // Cancel comes first, whereas the summary panel lists Confirm first.
                PosButton(
                    "Cancelar",
                    { viewModel.onAction(PurchaseAction.Close) },
                    buttonModifier,
                    ButtonStyle.Secondary,
                )
                PosButton(
                    "Confirmar compra",
                    { viewModel.onAction(PurchaseAction.ConfirmPurchase) },
                    buttonModifier,
                    enabled = canConfirm,
                )
            }
        },
    ) {
        FieldLabel("Proveedor *")
        // The dropdown gets the selected id, not the name, and each choice goes back as
        // SetSupplier.
        SupplierDropdown(
            uiState.suppliers,
            draft.supplierId,
            { viewModel.onAction(PurchaseAction.SetSupplier(it)) },
        )
        // Compact windows stack both fields at full width. Wider windows share one row, where
        // weight(1f) on each field splits the width equally.
        if (isCompact) {
            PosTextField(
                draft.invoiceFolio,
                { viewModel.onAction(PurchaseAction.SetInvoiceFolio(it)) },
                Modifier.fillMaxWidth(),
                label = "Folio de factura *",
                placeholder = "Ej. A-9931",
            )
            // The date is kept as raw text; the placeholder only suggests a format and nothing
            // here parses it.
            PosTextField(
                draft.purchaseDate,
                { viewModel.onAction(PurchaseAction.SetPurchaseDate(it)) },
                Modifier.fillMaxWidth(),
                label = "Fecha de compra",
                placeholder = "YYYY-MM-DD",
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                PosTextField(
                    draft.invoiceFolio,
                    { viewModel.onAction(PurchaseAction.SetInvoiceFolio(it)) },
                    Modifier.weight(1f),
                    label = "Folio de factura *",
                    placeholder = "Ej. A-9931",
                )
                PosTextField(
                    draft.purchaseDate,
                    { viewModel.onAction(PurchaseAction.SetPurchaseDate(it)) },
                    Modifier.weight(1f),
                    label = "Fecha de compra",
                    placeholder = "YYYY-MM-DD",
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The title and count take the remaining width via weight(1f), leaving the add button at
        // the right edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Text(
                    "Partidas",
                    color = PosColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = PosTypography.sectionTitle,
                )
                // The count appears only when there is at least one line, because the empty state
                // below already says there are none.
                if (draft.items.isNotEmpty()) {
                    Text(
                        draft.items.size.toString(),
                        color = PosColors.textMuted,
                        style = PosTypography.caption,
                    )
                }
            }
            // Exactly one add control shows in every case. An empty list shows
            // AddFirstProductButton, a non-empty compact list shows the button under the lines,
            // and a non-empty wide list shows it here.
            if (draft.items.isNotEmpty() && !isCompact) {
                PosButton(
                    "Agregar producto",
                    onAddProduct,
                    style = ButtonStyle.Secondary,
                    leadingIcon = ActionIconComposables.primaryIconLambda,
                )
            }
        }
        if (draft.items.isEmpty()) {
            AddFirstProductButton(onAddProduct)
            Text(
                "Aún no agregas productos a esta compra.",
                Modifier.fillMaxWidth().padding(vertical = 18.dp),
                color = PosColors.textMuted,
                textAlign = TextAlign.Center,
                style = PosTypography.body,
            )
        } else {
            // Lines are addressed by position. For example, removing index 0 of three items leaves
            // the other two at indexes 0 and 1 in the next draft, and the rows recompose from
            // that.
            draft.items.forEachIndexed { index, item ->
                CartItemRow(
                    item,
                    {
                        // EditItem is sent before the dialog opens. Unlike adding a product, no
                        // empty query is sent here.
                        viewModel.onAction(PurchaseAction.EditItem(index))
                        showProductPicker = true
                    },
                    { viewModel.onAction(PurchaseAction.RemoveItem(index)) },
                )
            }
            if (isCompact) {
                PosButton(
                    "Agregar producto",
                    onAddProduct,
                    Modifier.fillMaxWidth(),
                    ButtonStyle.Secondary,
                    leadingIcon = ActionIconComposables.secondaryIconLambda,
                )
            }
        }
    }
    // The dialog sits outside the scaffold so it overlays the whole form. Closing it resets the
    // local flag and drops the line still being captured.
    if (showProductPicker) {
        // The picker gets the same state and view model as the form; its third argument is the
        // callback run when it closes.
        PurchaseEntryScreen(uiState, viewModel, {
            showProductPicker = false
            viewModel.onAction(PurchaseAction.Dismiss)
        })
    }
}
