/*
 * Renders the cost block for a purchase entry draft, with all money in cents formatted by
 * MoneyFormatter. Before the draft is saved, ProductCostSection shows at most a unit-equivalence
 * label. Once saved, it lays out conversion, cost, price, margin and total rows through
 * LabeledValueRow inside a panel. It then passes the draft and its margin to CostAlert, which adds
 * a warning below the panel only when the draft lists below-cost wholesale tiers. Null cost, price
 * and total show placeholder text, while a null margin or last paid cost drops its row.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.MetricLabel
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatPercent
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosType
import com.brarolia.pos.category.BelowCostValidator
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.EntryDraft

/** Costo, precios y ganancia de una partida. */
@Composable
fun ProductCostSection(
    draft: EntryDraft,
    supplierName: String,
    modifier: Modifier = Modifier,
    onEdit: () -> Unit = {},
) {
    // Sin guardar solo se muestra la equivalencia entre unidades.
    if (!draft.isSaved) {
        // A factor of exactly 1.0 means both units match, so there is nothing to show. A blank
        // name would leave the label starting with just "1 =".
        if (draft.name.isNotBlank() && draft.conversionFactor != 1.0) {
            MetricLabel(
                "1 ${draft.name} = " +
                    "${formatDecimal(draft.conversionFactor)} $supplierName",
                modifier,
            )
        }
        // Returning here skips the panel and CostAlert entirely, so unsaved drafts never show a
        // below-cost warning.
        return
    }

    // Read once so the margin row and CostAlert see the same margin values.
    val costCents = draft.costCents
    val priceCents = draft.priceCents
    val marginCents = draft.marginCents
    val marginPercent = draft.marginPercent

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The caller's modifier goes on this panel, not the outer column, so the alert below keeps
        // its own full-width layout.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(PosPalette.Panel, PosShapes.card)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // Unlike the unsaved branch, this row does not check the name, so a blank name yields
            // the label "1 ".
            if (draft.conversionFactor != 1.0) {
                LabeledValueRow(
                    label = "1 ${draft.name}",
                    value = "${formatDecimal(draft.conversionFactor)} $supplierName",
                )
            }

            LabeledValueRow(
                label = "Costo por $supplierName",
                value = costCents?.let { formatCents(it) } ?: "—",
                highlight = true,
            )

            LabeledValueRow(
                label = "Precio por $supplierName",
                value = priceCents?.let { formatCents(it) }
                    ?: "sin precio en el catálogo",
                muted = priceCents == null,
            )

            // The margin row needs both values. A zero margin counts as non-negative and gets
            // Success; for example, -250 cents gets Danger.
            if (marginCents != null && marginPercent != null) {
                LabeledValueRow(
                    label = "Ganancia por $supplierName",
                    value = "${formatCents(marginCents)} · " +
                        formatPercent(marginPercent),
                    highlight = true,
                    color = if (marginCents < 0) PosPalette.Danger else PosPalette.Success,
                )
            }

            HorizontalDivider(color = PosPalette.Border)

            LabeledValueRow(
                label = "Total de la partida",
                value = draft.totalCents?.let { formatCents(it) } ?: "—",
                highlight = true,
            )

            // Shown only when a last paid cost exists, as a reminder that the cost field was
            // prefilled from it.
            draft.lastPaidCents?.let { lastPaidCents ->
                Text(
                    text = "Último costo pagado por ${draft.name}: " +
                        "${formatCents(lastPaidCents)} — se sugirió arriba; " +
                        "cámbialo si subió.",
                    color = PosPalette.Steel,
                    style = PosType.body,
                )
            }
        }

        // The third argument is the margin, which CostAlert receives as costCents and uses to pick
        // the loss message.
        CostAlert(draft, supplierName, marginCents, onEdit)
    }
}

/** Alerta de precio de mayoreo bajo el costo (o vender con pérdida). */
@Composable
private fun CostAlert(
    draft: EntryDraft,
    supplierName: String,
    costCents: Long?,
    onEdit: () -> Unit,
) {
    // The tier with the largest differenceCents is the one named in the message. An empty list
    // returns null, so nothing is drawn.
    val worst = draft.belowCostTiers.maxByOrNull { it.differenceCents } ?: return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosPalette.AlertBackground, PosShapes.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PosPalette.AlertForeground,
            )
            // A negative margin takes precedence over the tier text. For example, -250 cents
            // prints the loss as formatCents(250), a positive amount.
            Text(
                text = if (costCents != null && costCents < 0) {
                    "Con este costo pierdes ${formatCents(-costCents)} " +
                        "por $supplierName. Sube el precio de venta o la caja va a " +
                        "detener la venta."
                } else {
                    "El precio de mayoreo (${BelowCostValidator.formatRange(worst.tier)}) " +
                        "queda bajo este costo: la caja va a detener esa venta."
                },
                color = PosPalette.AlertForeground,
                style = PosType.body,
            )
        }
        // onEdit defaults to an empty lambda in ProductCostSection, so this button does nothing
        // unless the caller supplies a handler.
        TextButton(
            onClick = onEdit,
            contentPadding = PaddingValues(0.dp),
        ) {
            Text("Ajustar precio")
        }
    }
}

@Composable
private fun LabeledValueRow(
    label: String,
    value: String,
    highlight: Boolean = false,
    muted: Boolean = false,
    color: Color? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label take the leftover width, so the value keeps its natural width
        // and stays right-aligned.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = PosPalette.Steel,
            style = PosType.body,
        )
        // An explicit color overrides muted; otherwise muted rows use Steel and the rest use
        // Carbon.
        Text(
            text = value,
            color = color ?: if (muted) PosPalette.Steel else PosPalette.Carbon,
            style = if (highlight) {
                PosType.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
            } else {
                PosType.body
            },
        )
    }
}
