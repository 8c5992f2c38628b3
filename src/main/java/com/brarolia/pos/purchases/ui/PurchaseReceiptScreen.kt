/*
 * Renders the receiving screen for one purchase, where the user types the quantity received per
 * line and then confirms or cancels. It reads the receipt draft from the UI state, sums the units
 * that would enter inventory for the bottom bar, and shows one card per item. Every user intent
 * goes to the view model as a dispatched action; the only local state is the visibility of the
 * cancel-purchase confirmation dialog inside PurchaseDraftActions.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.material.icons.filled.Warning
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.core.ui.components.MetricLabel as InfoNote
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.core.ui.components.TotalRow
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.purchases.ui.components.DetailHeader
import com.brarolia.pos.purchases.ui.components.DetailScaffold
import com.brarolia.pos.pricing.ui.ReceivingItemCard
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.shared.api.dto.PurchaseDto

@Composable
fun PurchaseReceiptScreen(state: PurchaseViewModel.PurchaseUiState, viewModel: PurchaseViewModel) {
    // With no receipt draft in the state the screen renders nothing at all.
    val draft = state.receiptDraft ?: return
    val purchase = draft.purchase
    // Each line contributes at most what is still pending; invalid input counts as zero.
    val total = purchase.items.sumOf { item ->
        val max = (item.expectedQuantity - item.receivedQuantity).coerceAtLeast(0.0)
        // A missing entry, blank text or non-numeric text becomes 0.0, and trimming lets padded
        // input still parse. Example: expected 10, received 4 gives max 6, so input "8" adds 6 and
        // "-2" adds 0.
        val input = draft.quantities[item.id]?.trim()?.toDoubleOrNull() ?: 0.0
        input.coerceIn(0.0, max)
    }
    // The bottom-bar label uses the singular "unidad" only when the clamped total is exactly 1.0;
    // any other value, including 0, reads "unidades".
    DetailScaffold(
        header = {
            DetailHeader(
                title = "Recepción —",
                headline = purchase.folio,
                subtitle = listOfNotNull(
                    purchase.supplierName,
                    "Factura " + purchase.invoiceFolio,
                    purchase.purchaseDate,
                ).joinToString(" · "),
                onNavigationClick = { viewModel.dispatch(PurchaseViewModel.PurchaseAction.Dismiss) },
                trailing = { StatusBadge(purchase.status) },
            )
        },
        bottomBar = {
            TotalRow(
                label = "Entra al inventario",
                value = "${MoneyFormatter.formatCompact(total)} ${if (total == 1.0) "unidad" else "unidades"}",
            ) { stacked ->
                val modifier = if (stacked) Modifier.fillMaxWidth() else Modifier
                // Both buttons share one modifier, which fills the width only when TotalRow
                // reports a stacked layout.
                PosButton(
                    text = "Cancelar",
                    onClick = { viewModel.dispatch(PurchaseViewModel.PurchaseAction.Dismiss) },
                    modifier = modifier,
                    style = PosButtonVariant.Secondary,
                )
                // Only draft.isValid decides whether this button is enabled; the total computed
                // above is for display and does not gate it.
                PosButton(
                    text = "Confirmar recepción",
                    onClick = { viewModel.dispatch(PurchaseViewModel.PurchaseAction.SubmitReceipt) },
                    modifier = modifier,
                    enabled = draft.isValid,
                    leadingIcon = ReceiptIconComposables.confirmIcon,
                )
            }
        },
    ) {
        // This row of draft actions renders nothing unless the purchase is still a draft and the
        // state allows editing.
        PurchaseDraftActions(purchase, state, viewModel)
        InfoNote("Captura lo recibido por partida. El inventario y el costo promedio se actualizan al confirmar; lo que dejes pendiente sigue vivo para una segunda recepción.")
        purchase.items.forEach { item ->
            val pending = item.expectedQuantity - item.receivedQuantity
            // Pending is passed unclamped, so it can be negative, unlike max in the total. The raw
            // text is passed too, so the card shows exactly what was typed, and each edit is
            // dispatched keyed by the item id.
            ReceivingItemCard(
                item,
                pending,
                draft.quantities[item.id],
                { value ->
                    viewModel.dispatch(PurchaseViewModel.PurchaseAction.ItemQuantityChanged(item.id, value))
                },
            )
        }
        Spacer(Modifier.height(4.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PurchaseDraftActions(
    purchase: PurchaseDto,
    state: PurchaseViewModel.PurchaseUiState,
    viewModel: PurchaseViewModel,
) {
    // Status is compared against the literal "DRAFT". Because this return comes before remember,
    // the dialog flag leaves composition whenever the condition fails and starts again as false if
    // the actions reappear.
    if (purchase.status != "DRAFT" || !state.canEdit) return
    var confirmVisible by remember { mutableStateOf(false) }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PosButton(
            text = "Editar borrador",
            onClick = { viewModel.dispatch(PurchaseViewModel.PurchaseAction.EditDraft(purchase.id)) },
            style = PosButtonVariant.Secondary,
            leadingIcon = ReceiptIconComposables.editIcon,
        )
        // This button does not dispatch anything; it only opens the confirmation dialog, so
        // cancelling always takes a second, explicit choice.
        PosButton(
            text = "Cancelar compra",
            onClick = { confirmVisible = true },
            style = PosButtonVariant.Danger,
            leadingIcon = ReceiptIconComposables.cancelIcon,
        )
    }
    if (confirmVisible) {
        // Dismissing the dialog only hides it, and the purchase is left untouched.
        ShowDialog(
            onDismiss = { confirmVisible = false },
            title = "¿Cancelar esta compra?",
            icon = Icons.Default.Warning,
            severity = Severity.Danger,
        ) {
            Text(
                text = "La compra ${purchase.folio} quedará cancelada y ya no podrá recibirse. No afecta el inventario porque todavía no entró mercancía.",
                style = PosTypography.captionTextStyle,
                color = PosPalette.carbon,
            )
            Spacer(Modifier.height(16.dp))
            // "Sí, cancelar" hides the dialog first and then dispatches CancelPurchase with this
            // purchase's id; "No" only hides it.
            ActionRow(
                primary = { modifier ->
                    PosButton(
                        text = "Sí, cancelar",
                        onClick = {
                            confirmVisible = false
                            viewModel.dispatch(PurchaseViewModel.PurchaseAction.CancelPurchase(purchase.id))
                        },
                        modifier = modifier,
                        style = PosButtonVariant.DangerFilled,
                    )
                },
                secondary = { modifier ->
                    PosButton(
                        text = "No",
                        onClick = { confirmVisible = false },
                        modifier = modifier,
                        style = PosButtonVariant.Secondary,
                    )
                },
            )
        }
    }
}
