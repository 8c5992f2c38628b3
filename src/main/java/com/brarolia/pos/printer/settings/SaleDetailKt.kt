/*
 * Builds the sale detail pane in Compose from a single SaleDto. The header shows the line count,
 * folio, status badge, time, register and payment method. Below it come the sale lines, then
 * subtotal, discount and total, then action buttons unless the sale is voided. Reprint and void
 * only call back to the caller, which owns any state change. LabeledRow and MoneyRow are private
 * layout helpers, and EmptySaleState is the placeholder for when no sale is selected.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.cashclose.ui.formatDateTime
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.displayName
import java.util.Locale

/**
 * Holds no state of its own beyond the scroll position. What it shows depends only on dto,
 * isReturned and canVoid. Both flags also gate whether the Anular button appears.
 */
@Composable
fun SaleDetail(
    dto: SaleDto,
    isReturned: Boolean,
    canVoid: Boolean,
    onReprint: () -> Unit,
    onVoid: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The status is matched as the exact string "VOIDED". Any other value, including a different
    // letter case, counts as not voided. Then the folio keeps no strike-through and the action row
    // stays visible.
    val voided = dto.status == "VOIDED"
    // The outer column scrolls as a whole, so a long list of lines pushes the totals and buttons
    // further down instead of clipping them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(PosColors.background)
            .verticalScroll(rememberScrollState()),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 18.dp, end = 24.dp, bottom = 12.dp),
        ) {
            // The count is the number of entries in dto.lines, not any quantity inside them. For
            // example, three lines show "Productos (3)".
            Text(
                "Productos (${dto.lines.size})",
                color = PosColors.textPrimary,
                style = PosTypography.sectionTitle.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    dto.folio,
                    color = PosColors.textSecondary,
                    // A voided sale keeps its folio visible but struck through
                    textDecoration = if (voided) TextDecoration.LineThrough else TextDecoration.None,
                    style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
                )
                StatusBadge(status = dto.status, isReturned = isReturned)
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(26.dp)) {
                // Passing true makes the date value use bodyEmphasis, while the register and
                // payment values use plain body.
                LabeledRow("Hora y fecha", formatDateTime(dto.createdAt), true)
                LabeledRow("Caja", dto.registerId, false)
                val payments = dto.payments
                // With no payments this shows an em dash, and with exactly one it shows that
                // payment's method displayName. With two or more it shows "Mixto", even if every
                // payment uses the same method.
                LabeledRow(
                    "Pago",
                    if (payments.isEmpty()) "\u2014"
                    else if (payments.size == 1) payments.first().method.displayName()
                    else "Mixto",
                    false,
                )
            }
        }
        HorizontalDivider(color = PosColors.divider)
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // Dividers go only between rows. With three lines lastIndex is 2, so dividers follow
            // indexes 0 and 1 and none follows the last row. An empty list draws nothing here.
            dto.lines.forEachIndexed { index, line ->
                SaleItemRow(item = line)
                if (index < dto.lines.lastIndex) {
                    HorizontalDivider(color = PosColors.divider)
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                // The amounts are shown as the dto carries them. The total is not recomputed from
                // subtotal and discount, so any mismatch in the data appears as is.
                MoneyRow("Subtotal", dto.subtotalCents, false)
                MoneyRow("Descuento", dto.discountCents, false)
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = PosColors.divider)
                Spacer(modifier = Modifier.height(6.dp))
                MoneyRow("TOTAL", dto.totalCents, true)
            }
        }
        // A voided sale hides the whole action row, reprint included, not just the void button.
        if (!voided) {
            HorizontalDivider(color = PosColors.divider)
            Row(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PosButton(
                    text = "Reimprimir ticket",
                    onClick = onReprint,
                    style = ButtonVariant.Primary,
                    leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
                )
                // Anular needs both canVoid and a sale that is not returned. The weighted Spacer
                // takes the leftover width, so Anular sits at the far end, away from the reprint
                // button.
                if (canVoid && !isReturned) {
                    Spacer(modifier = Modifier.weight(1f))
                    PosButton(
                        text = "Anular",
                        onClick = onVoid,
                        style = ButtonVariant.Danger,
                        leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                    )
                }
            }
        }
    }
}

@Composable
private fun LabeledRow(label: String, value: String, strong: Boolean) {
    // Stacks an uppercased caption label above its value with 2dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Locale.ROOT keeps the uppercasing the same on every device locale. Otherwise
        // locale-specific rules, such as Turkish dotted i, could change the label.
        Text(
            label.uppercase(Locale.ROOT),
            color = PosColors.textSecondary,
            style = PosTypography.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
        Text(
            value,
            color = PosColors.textPrimary,
            style = if (strong) PosTypography.bodyEmphasis else PosTypography.body,
        )
    }
}

/**
 * The strong variant is used only for TOTAL. It gets primary colour on both texts, a semibold
 * label, a 20sp bold amount and 4dp vertical padding instead of 3dp.
 */
@Composable
private fun MoneyRow(label: String, cents: Long, strong: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (strong) 4.dp else 3.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            color = if (strong) PosColors.textPrimary else PosColors.textSecondary,
            style = if (strong) PosTypography.body.copy(fontWeight = FontWeight.SemiBold) else PosTypography.body,
        )
        Text(
            text = formatCents(cents),
            color = if (strong) PosColors.textPrimary else PosColors.textSecondary,
            style = if (strong) {
                PosTypography.bodyEmphasis.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
            } else {
                PosTypography.bodyEmphasis
            },
        )
    }
}

/**
 * Centred placeholder that takes no sale data: a receipt icon inside a 72dp rounded tile, above
 * the prompt text.
 */
@Composable
fun EmptySaleState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize().background(PosColors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(PosColors.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription leaves the icon without an accessibility label, so the
                // prompt text below carries the meaning.
                Icon(
                    imageVector = Icons.Filled.Receipt,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = PosColors.textSecondary,
                )
            }
            Text(
                text = "Selecciona una venta",
                color = PosColors.textSecondary,
                style = PosTypography.body,
            )
        }
    }
}
