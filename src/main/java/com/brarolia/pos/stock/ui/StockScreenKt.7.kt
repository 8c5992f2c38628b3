package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes as themeShapes
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.shared.api.dto.RefundMethod
import com.brarolia.pos.stock.vm.state.refund.RefundSummary

/* ---------- Refund Sheet ---------- */
@Composable
private fun RefundSheet(
    refund: RefundSummary,
    onPrint: () -> Unit,
    onClose: () -> Unit
) {
    // Dismissing the sheet calls onClose, the same handler as the "Cerrar" button, so both exits
    // behave alike.
    ShowDialog(onDismiss = onClose) {
        RefundContent(refund, onPrint, onClose)
    }
}

/**
 * Public, so the sheet body can be shown inside another container without the ShowDialog wrapper.
 */
@Composable
fun RefundContent(
    refund: RefundSummary,
    onPrint: () -> Unit,
    onClose: () -> Unit
) {
    // Falls back to the raw method code when no label is known for it
    val methodLabel = RefundMethod.ALL.firstOrNull { it.first == refund.method }?.second ?: refund.method

    Column(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(themeShapes.full)
                .background(PosPalette.SuccessSoft),
            contentAlignment = Alignment.Center
        ) {
            // Decorative icon with no content description; the heading below carries the meaning
            // for screen readers.
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = PosPalette.Success
            )
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "Devolución registrada",
            color = PosPalette.TextPrimary,
            style = PosTypography.headline.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(6.dp))
        // The receipt number is shown exactly as given, with no formatting.
        Text(
            text = refund.receiptNumber,
            color = PosPalette.TextPrimary,
            style = PosTypography.body.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(2.dp))
        // Any refundCents of zero or below shows "Sin reembolso" with no amount, but the method
        // label is still shown.
        Text(
            text = if (refund.refundCents > 0)
                "Reembolso ${formatCents(refund.refundCents)} ($methodLabel)"
            else
                "Sin reembolso ($methodLabel)",
            color = PosPalette.TextSecondary,
            style = PosTypography.caption
        )
        Spacer(Modifier.height(20.dp))

        // Footer: izq Cerrar (ghost) · der Imprimir ticket (primary)
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PosButton(text = "Cerrar", onClick = onClose, style = ButtonStyle.Ghost)
            // With weight(1f), this button takes all width left after "Cerrar" and the 12dp gap,
            // so "Cerrar" keeps only its own size.
            PosButton(
                text = "Imprimir ticket",
                onClick = onPrint,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Primary,
                leadingIcon = {
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            )
        }
    }
}

/* ---------- Dialog genérico ---------- */
@Composable
private fun InfoDialog(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit
) {
    // Dismissing the dialog from outside runs onAction too, so the caller gets the same callback
    // whether the button is pressed or the dialog is dismissed; there is no separate cancel path.
    ShowDialog(onDismiss = onAction) {
        Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth()) {
            Text(title, style = PosTypography.headline, color = PosPalette.TextPrimary)
            Spacer(Modifier.height(6.dp))
            Text(message, style = PosTypography.body, color = PosPalette.TextPrimary)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.End) {
                PosButton(
                    text = actionLabel,
                    onClick = onAction,
                    style = ButtonStyle.Primary
                )
            }
        }
    }
}
