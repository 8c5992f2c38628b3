/*
 * Renders purchases as rows in a list, plus a header row with column labels. PurchaseSummaryRow's
 * column widths match the selected layout of PurchaseCard: a flexible folio column, a status
 * column of labelWidth, a total column of totalWidth and an 18dp trailing slot. This keeps the
 * header's labels over the matching fields of those rows. PurchaseCard builds one subtitle string
 * from the DTO. When unselected it hands off to LabeledRow; when selected it draws its own
 * clickable row.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.LabeledRow
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.purchases.ui.StatusBadge
import com.brarolia.pos.shared.api.dto.PurchaseDto

/**
 * Used by the header's status label and the selected card's status Box, so changing it moves both
 * together and keeps them aligned.
 */
private val labelWidth = 120.dp
/**
 * Shared in the same way by the header's "Total" label and the selected card's amount.
 */
private val totalWidth = 130.dp

@Composable
fun PurchaseSummaryRow(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ThemeShapes.small)
            .border(1.dp, PosPalette.Border, ThemeShapes.small)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes whatever width is left after the fixed columns, the 18dp slot and the
        // 14dp gaps.
        Text(
            text = "Folio y proveedor",
            modifier = Modifier.weight(1f),
            color = PosPalette.Steel,
            fontWeight = FontWeight.SemiBold,
            style = PosTypography.label,
        )
        Text(
            text = "Estado",
            modifier = Modifier.width(labelWidth),
            color = PosPalette.Steel,
            fontWeight = FontWeight.SemiBold,
            style = PosTypography.label,
        )
        Text(
            text = "Total",
            modifier = Modifier.width(totalWidth),
            color = PosPalette.Steel,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            style = PosTypography.label,
        )
        // Keeps the columns aligned with rows that show a chevron.
        Box(Modifier.size(18.dp))
    }
}

@Composable
fun PurchaseCard(
    dto: PurchaseDto,
    selected: Boolean,
    showChevron: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // listOfNotNull drops a null supplier or date, so with supplier "A", folio "12" and a null
    // date the result is "A · Factura 12". The invoice part is a built string and is always
    // present.
    val subtitle = listOfNotNull(
        dto.supplierName,
        "Factura ${dto.invoiceFolio}",
        dto.purchaseDate,
    ).joinToString(" · ")
    // This branch returns early, so the rest of the function only runs when selected. Here the
    // subtitle may wrap to two lines; in the selected row it is cut to one.
    if (!selected) {
        LabeledRow(
            title = dto.folio,
            modifier = modifier,
            subtitle = {
                Text(
                    text = subtitle,
                    color = PosPalette.Steel,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = PosTypography.label,
                )
            },
            trailing = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    // Status and total are stacked and right-aligned in LabeledRow's trailing slot
                    // instead of sitting in fixed columns.
                    StatusBadge(dto.status)
                    Text(
                        text = formatCents(dto.totalCostCents),
                        color = PosPalette.Carbon,
                        fontWeight = FontWeight.Bold,
                        style = PosTypography.body,
                    )
                }
            },
            onClick = onClick,
            showChevron = showChevron,
        )
        return
    }

    // Clip comes before border and clickable, so the tap ripple stays inside the rounded shape.
    // Clickable comes before padding, so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ThemeShapes.medium)
            .border(1.dp, PosPalette.Border, ThemeShapes.medium)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = dto.folio,
                color = PosPalette.Carbon,
                fontWeight = FontWeight.SemiBold,
                style = PosTypography.body,
            )
            Text(
                text = subtitle,
                color = PosPalette.Steel,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = PosTypography.label,
            )
        }
        // The fixed-width Box holds the total column at the same x position whatever the badge's
        // own width is.
        Box(modifier = Modifier.width(labelWidth)) {
            StatusBadge(dto.status)
        }
        Text(
            text = formatCents(dto.totalCostCents),
            modifier = Modifier.width(totalWidth),
            color = PosPalette.Carbon,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = PosTypography.body,
        )
        if (showChevron) {
            // The chevron is decorative, so it gets no content description.
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PosPalette.Steel,
            )
        } else {
            // This matches the icon's 18dp so the columns don't shift between rows with and
            // without a chevron.
            Box(Modifier.size(18.dp))
        }
    }
}
