package com.brarolia.pos.cashclose.ui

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.feature.cashclose.viewmodel.CashCloseViewModel
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

// Summary shown after a cash register close: totals, the optional day seal status and the action buttons.
@Composable
private fun CashCloseContent(
    dto: CashRegisterCloseDto,
    onReprint: () -> Unit,
    onViewHistory: () -> Unit,
    onBackToSales: () -> Unit,
    modifier: Modifier = Modifier,
    daySealState: CashCloseViewModel.DaySealState = CashCloseViewModel.DaySealState.Idle,
    showHistoryButton: Boolean = true,
    showEmailButton: Boolean = false,
    emailEnabled: Boolean = true,
    onSendEmail: () -> Unit = {}
) {
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // away with it instead of staying fixed around the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(24.dp))
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(RoundedCornerShape(40.dp))
                .background(PosColors.accentSoft),
            contentAlignment = Alignment.Center
        ) {
            // No content description, because the title text below carries the meaning.
            Icon(
                imageVector = Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = PosColors.accent
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Corte completado",
            color = PosColors.textPrimary,
            style = PosTypography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = dto.folio,
            color = PosColors.textSecondary,
            style = PosTypography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
        )

        Spacer(Modifier.height(18.dp))

        // This row, the status box and the button column share the same width modifier, so their
        // edges line up.
        Row(
            modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Both cells use weight 1f, so they split the row equally after the 10dp gap. On a
            // 440dp row each cell is (440 - 10) / 2 = 215dp.
            LabeledAmount(
                label = "Total",
                value = MoneyFormatter.formatCents(dto.grandTotalCents),
                modifier = Modifier.weight(1f)
            )
            LabeledAmount(
                label = "Tickets",
                value = dto.salesCount.toString(),
                modifier = Modifier.weight(1f)
            )
        }

        // The whole block, spacer included, is left out while the state is Idle, which is also the
        // default. Callers that pass no seal state get no gap here.
        if (daySealState != CashCloseViewModel.DaySealState.Idle) {
            Spacer(Modifier.height(16.dp))
            Box(modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp)) {
                showBackupStatus(daySealState)
            }
        }

        Spacer(Modifier.height(20.dp))

        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 440.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            PosButton(
                text = "Reimprimir",
                onClick = onReprint,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Secondary,
                iconLambda = { Icon(Icons.Rounded.Print, contentDescription = null) }
            )
            // Hidden unless the caller opts in, since the default is false. emailEnabled only
            // disables the button while it is shown.
            if (showEmailButton) {
                PosButton(
                    text = "Enviar por correo",
                    onClick = onSendEmail,
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Secondary,
                    enabled = emailEnabled,
                    iconLambda = { Icon(Icons.Rounded.Email, contentDescription = null) }
                )
            }
            // Shown by default. Callers pass false to hide it.
            if (showHistoryButton) {
                PosButton(
                    text = "Ver historial",
                    onClick = onViewHistory,
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Secondary,
                    iconLambda = { Icon(Icons.Rounded.History, contentDescription = null) }
                )
            }

            // In a spacedBy column this spacer gets the 9dp gap on both sides, so the primary
            // button sits 9+6+9 = 24dp below the last secondary button, versus 9dp between
            // secondary buttons.
            Spacer(Modifier.height(6.dp))

            PosButton(
                text = "Volver a ventas",
                onClick = onBackToSales,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Primary
            )
        }
    }
}
