/*
 * Draws one history row as a SaleCard and, through StatusBadge, maps a sale's status string and
 * returns flag to a StatusChip.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.cashclose.ui.formatDateTime
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.SaleDto

/** One sale of the history list: folio, date, status and total, with optional reprint and void. */
@Composable
internal fun SaleCard(
    sale: SaleDto,
    returned: Boolean,
    onSelect: () -> Unit,
    selected: Boolean = false,
    onReprint: (() -> Unit)? = null,
    onVoid: (() -> Unit)? = null,
) {
    // clickable sits before padding, so the whole card, padding included, responds to a tap. The
    // background marks the selected card.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) EnaroPalette.Ice else EnaroPalette.White)
            .clickable(onClick = onSelect)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the folio take the free width and pushes the badge and total to the
            // right edge.
            Text(sale.folio, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            StatusBadge(sale.status, returned)
            Text(MoneyFormatter.formatCents(sale.totalCents), Modifier.padding(start = 12.dp), fontWeight = FontWeight.SemiBold)
        }
        Text(formatDateTime(sale.createdAt), color = EnaroPalette.Steel, style = MaterialTheme.typography.bodySmall)
        // The action row appears only when a callback is given, and each button appears only for
        // its own non-null callback.
        if (onReprint != null || onVoid != null) {
            Row {
                onReprint?.let { TextButton(onClick = it, content = ActionButtonsContent.reprintContent) }
                onVoid?.let { TextButton(onClick = it, content = ActionButtonsContent.voidContent) }
            }
        }
    }
}

/** Voided, with returns, or completed. */
@Composable
internal fun StatusBadge(status: String, isReturned: Boolean) {
    // Checked in order, so VOIDED wins: a voided sale with returns shows Anulada. Any status other
    // than exactly VOIDED, without returns, shows Completada.
    when {
        status == "VOIDED" -> StatusChip("Anulada", StatusTone.Error)
        isReturned -> StatusChip("Con devolución", StatusTone.Warning)
        else -> StatusChip("Completada", StatusTone.Success)
    }
}
