/*
 * Renders the detail view of one purchase from the UI state: a header with folio and status, a
 * summary card with line count, received percentage, reception count and total cost, the list of
 * lines and, when any exist, the receptions. Nothing here changes state; user actions are sent to
 * the view model as PurchaseAction values (Reload, OpenReception). The reception button depends on
 * both the purchase status and the state's canReceive flag.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TotalRow
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTextStyles
import com.brarolia.pos.purchases.ui.components.DetailHeader
import com.brarolia.pos.purchases.ui.components.DetailScaffold
import com.brarolia.pos.purchases.ui.components.PurchaseItemRow
import com.brarolia.pos.pricing.ui.PurchaseSummary
import com.brarolia.pos.pricing.ui.PurchaseSummaryRow
import com.brarolia.pos.purchases.ui.components.ReceptionRow
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseUiState

@Composable
internal fun PurchaseDetailContent(state: PurchaseUiState, viewModel: PurchaseViewModel) {
    // With no purchase loaded the composable emits nothing at all.
    val dto = state.purchase ?: return
    // Only draft or partially received purchases accept new receptions
    val canReceive = (dto.status == "DRAFT" || dto.status == "PARTIAL") && state.canReceive
    val receptions = dto.receptions ?: emptyList()
    // Units still pending across all lines
    val remaining = dto.items.fold(0.0) { acc, line ->
        acc + (line.expectedQuantity - line.receivedQuantity).coerceAtLeast(0.0)
    }
    // The trailing lambda of the scaffold is the scrollable body; header, summary and bottomBar
    // fill its fixed slots.
    DetailScaffold(
        header = {
            DetailHeader(
                title = "Compra",
                headline = dto.folio,
                subtitle = listOfNotNull(
                    dto.supplierName,
                    "Factura ${dto.invoiceFolio}",
                    dto.purchaseDate
                ).joinToString(" · "),
                onNavigationClick = { viewModel.onAction(PurchaseAction.Reload) }
            ) {
                // The status badge sits in the header's trailing content slot.
                StatusBadge(dto.status)
            }
        },
        summary = {
            PurchaseSummary(
                rows = listOf(
                    PurchaseSummaryRow("Partidas", dto.items.size.toString()),
                    PurchaseSummaryRow("Recibido", dto.overallProgress().formatPercent()),
                    PurchaseSummaryRow("Recepciones", receptions.size.toString())
                ),
                total = MoneyFormatter.formatCents(dto.totalCostCents),
                note = if (remaining > 0.0) {
                    "Quedan ${MoneyFormatter.formatCompact(remaining)} unidades pendientes. Puedes recibirlas en varias entregas."
                } else {
                    // A null note means no message when every line is fully received.
                    null
                }
            ) {
                // The same action is also offered in the bottom bar; both buttons send
                // OpenReception with this purchase's id.
                if (canReceive) {
                    PosButton(
                        text = "Registrar recepción",
                        onClick = { viewModel.onAction(PurchaseAction.OpenReception(dto.id)) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        },
        bottomBar = {
            TotalRow(
                label = "Total",
                value = MoneyFormatter.formatCents(dto.totalCostCents)
            ) { fullWidth ->
                if (canReceive) {
                    // TotalRow passes fullWidth, and the button stretches only when it is true.
                    PosButton(
                        text = "Registrar recepción",
                        onClick = { viewModel.onAction(PurchaseAction.OpenReception(dto.id)) },
                        modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                        leadingIcon = { Icon(Icons.Default.Check, contentDescription = null) }
                    )
                }
            }
        }
    ) {
        // Lines are listed in the order the DTO holds them.
        SectionTitle("Partidas")
        for (item in dto.items) {
            PurchaseItemRow(item)
        }
        // The receptions heading and its spacer appear only when there is at least one reception.
        if (receptions.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            SectionTitle("Recepciones")
            for (reception in receptions) {
                ReceptionRow(reception)
            }
        }
        // Trailing gap below the last row.
        Spacer(Modifier.height(4.dp))
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = PosColors.muted,
        fontWeight = FontWeight.SemiBold,
        style = PosTextStyles.sectionTitle
    )
}
