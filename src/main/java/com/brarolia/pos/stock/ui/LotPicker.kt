/*
 * Shows a dialog in which the user picks which open stock lot supplies a product's cost. SelectLot
 * keeps the highlighted lot id as local state and passes it to onSelect only when the primary
 * button is pressed. onConfirm is reached only from the separate oldest-lot button, and onDismiss
 * from Cancel or from dismissing the dialog. Each lot is drawn by LotRow, which gets its selection
 * flag and click handler from SelectLot, so the row highlight and the radio buttons all follow
 * that one state value.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.format.formatDate
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.inventory.InventoryLotLedger.OpenLot

/**
 * A tap in the list only changes selected; onSelect receives the id when "Usar este lote" is
 * pressed. That button is disabled only while selected is null, which happens only when lots is
 * empty. Because the state is remembered with lots as its key, passing a new lots list resets the
 * highlight to its starting value.
 */
@Composable
fun SelectLot(
    productName: String,
    lots: List<OpenLot>,
    unit: String,
    onSelect: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts on the lot already chosen, otherwise on the first (oldest) lot.
    var selected by remember(lots) { mutableStateOf(lots.firstOrNull { it.isActive }?.id ?: lots.firstOrNull()?.id) }
    // The oldest-lot button further down is offered only when at least one lot is marked active.
    val hasActive = lots.any { it.isActive }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ActionRow(
                primary = { modifier ->
                    Button(
                        onClick = { selected?.let { onSelect(it) } },
                        modifier = modifier,
                        enabled = selected != null,
                    ) { Text("Usar este lote") }
                },
                secondary = { modifier ->
                    TextButton(onClick = onDismiss, modifier = modifier) { Text("Cancelar") }
                },
            )
        },
        title = { Text("Lote de costo") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text("El costo de $productName sale del lote que elijas. Si no eliges, se usa el más antiguo; " +
                    "cuando se acabe, el sistema pasa solo al siguiente.",
                    style = PosTypography.body.copy(color = PosColors.TextSecondary))
                Spacer(Modifier.height(12.dp))
                // With no lots, this hint replaces both the list and the oldest-lot button, and
                // the primary button stays disabled because selected is null.
                if (lots.isEmpty()) {
                    Text("Este producto no tiene lotes con saldo. Registra una entrada o recibe una compra para poder elegir.",
                        style = PosTypography.body.copy(color = PosColors.TextMuted))
                } else {
                    // Rows are capped at 320 dp of height; beyond that they scroll inside the
                    // dialog text area.
                    Column(
                        Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // isFirst comes from list position, so the "Más antiguo" chip marks
                        // whatever lot is first in lots. With three lots, only index 0 gets it.
                        lots.forEachIndexed { index, lot ->
                            LotRow(
                                lot = lot,
                                unit = unit,
                                isFirst = index == 0,
                                isSelected = lot.id == selected,
                                onClick = { selected = lot.id },
                            )
                        }
                    }
                    // Lets the user go back to automatic (oldest-first) lot choice.
                    if (hasActive) {
                        Spacer(Modifier.height(4.dp))
                        // Calls onConfirm directly and ignores selected, so no lot id is passed on
                        // this path.
                        TextButton(onClick = onConfirm) { Text("Usar el más antiguo") }
                    }
                }
            }
        },
    )
}

/**
 * Draws one lot as a tappable card. The card and its radio button share the same onClick, so
 * tapping either one selects the lot. The card background uses the selected surface color only
 * when isSelected is true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LotRow(
    lot: OpenLot,
    unit: String,
    isFirst: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isSelected) PosColors.SurfaceSelected else PosColors.SurfaceCard, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isSelected, onClick = onClick)
        Spacer(Modifier.width(6.dp))
        Column(Modifier.weight(1f)) {
            // FlowRow lets the origin and date label and up to two chips wrap onto extra lines
            // when there is not enough width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${lot.originLabel} · ${formatDate(lot.receivedAt)}",
                    style = PosTypography.caption.copy(color = PosColors.TextMuted))
                if (isFirst) StatusChip("Más antiguo", StatusTone.Neutral)
                // The estimated-cost warning chip is independent of position, so the first lot can
                // show both chips.
                if (lot.isEstimated) StatusChip("Costo estimado", StatusTone.Warning)
            }
            Spacer(Modifier.height(2.dp))
            // Shows the unit cost and the remaining balance, both per the product's unit, through
            // MoneyFormatter functions imported under local aliases.
            Text("${formatMoney(lot.unitCostCents)} / $unit · quedan ${formatQuantity(lot.remaining)} $unit",
                style = PosTypography.body.copy(color = PosColors.TextSecondary))
        }
    }
}
