package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto

// Confirmation step of the cash close: the summary lines, the
// balance status and the cancel and confirm buttons.
@Composable
private fun confirmContent(
    dto: CashCloseSummaryDto,
    cashCountedCents: Long,
    cashDifferenceCents: Long,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            "Confirmar corte de caja",
            color = PosPalette.Carbon,
            style = PosTypography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(12.dp))
        // Warning box: the close cannot be undone
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(PosShapes.small)
                .background(PosPalette.WarningSurface)
                .padding(horizontal = 13.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = PosPalette.Warning
            )
            Text(
                text = "El corte es irreversible. Una vez confirmado no podrás modificar los datos del turno.",
                color = PosPalette.Warning,
                style = PosTypography.bodySmall
            )
        }
        Spacer(Modifier.height(8.dp))
        // The opening fund row appears only for a positive fund. A zero fund hides both this row
        // and the expected-in-drawer row, leaving theoretical and counted cash side by side.
        if (dto.openingFundCents > 0) {
            labeledValue("Fondo inicial", value = MoneyFormatter.formatCents(dto.openingFundCents))
        }
        labeledValue("Efectivo teórico", value = MoneyFormatter.formatCents(dto.cashTheoreticalCents))
        if (dto.openingFundCents > 0) {
            labeledValue("Esperado en cajón", value = MoneyFormatter.formatCents(dto.expectedInDrawerCents))
        }
        // Counted cash comes from the caller's parameter, not from the summary dto.
        labeledValue("Efectivo contado", value = MoneyFormatter.formatCents(cashCountedCents))
        // Label and tone both come from the same difference, so the text and its colour always
        // match.
        val (diffLabel, diffTone) = balanceStatus(cashDifferenceCents)
        labeledValue("Diferencia") {
            InfoMessage(diffLabel, tone = diffTone)
        }
        totalRow("Total general", MoneyFormatter.formatCents(dto.grandTotalCents))
        Spacer(Modifier.height(8.dp))
        labeledValue("Tickets", value = dto.salesCount.toString())
        Spacer(Modifier.height(16.dp))
        // Equal weights split the row's width evenly between the two buttons.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Cancel ignores confirmEnabled and stays usable while confirm is disabled.
            PosButton(
                text = "Cancelar",
                onClick = onCancel,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Secondary
            )
            // While confirmEnabled is false the button is disabled, so onConfirm cannot fire from
            // it. Its label gains a trailing ellipsis only in that state.
            PosButton(
                text = if (confirmEnabled) "Confirmar corte" else "Confirmar corte…",
                onClick = onConfirm,
                modifier = Modifier.weight(1f),
                style = ButtonStyle.Primary,
                enabled = confirmEnabled
            )
        }
    }
}
