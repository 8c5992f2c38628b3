package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography

// Header row: leading icon button, title/subtitle column and an optional trailing icon button.
@Composable
private fun ActionPanel(
    primaryText: String,
    secondaryText: String,
    onPrimary: () -> Unit,
    onSecondary: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onPrimary) {
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
        // The weight takes all width left over by the icon buttons, keeping the trailing button at
        // the end edge; a long title gets less room instead of pushing it out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = primaryText,
                color = PosPalette.TextPrimary,
                style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = secondaryText,
                color = PosPalette.TextSecondary,
                style = PosTypography.caption,
            )
        }
        // With no secondary handler, no button or placeholder is drawn, so the title column widens
        // into that space.
        if (onSecondary != null) {
            IconButton(onClick = onSecondary) {
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
    }
}

@Composable
private fun HistoryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the button always fills the width it
    // is given.
    PosButton(
        text = "Ver historial de cortes",
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        style = ButtonStyle.Secondary,
        icon = { Icon(Icons.Filled.List, contentDescription = null) },
    )
}

@Composable
private fun OwnershipNotice() {
    // Background comes before padding so the tint also covers the 16dp/10dp padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosPalette.NoticeBackground)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = PosPalette.NoticeContent,
        )
        Text(
            text = "Solo el cajero del turno o un administrador puede cerrar esta caja.",
            color = PosPalette.NoticeContent,
            style = PosTypography.caption,
        )
    }
}

// Derive step status chips on the fly from current screen step.
private fun buildSteps(
    current: CashCloseStep,
    summaryDone: Boolean,
): List<Pair<String, StepStatus>> = when {
    // summaryDone is checked first, so it wins over current: once the summary is done, Confirmar
    // is active whatever step current holds. Every branch returns the same three labels in the
    // same order.
    summaryDone -> listOf("Resumen" to StepStatus.Done, "Conteo" to StepStatus.Done,
        "Confirmar" to StepStatus.Active)
    // Only Summary makes Resumen active; any other step value falls through to the else branch,
    // where Conteo is active.
    current == CashCloseStep.Summary -> listOf("Resumen" to StepStatus.Active,
        "Conteo" to StepStatus.Pending, "Confirmar" to StepStatus.Pending)
    else -> listOf("Resumen" to StepStatus.Done, "Conteo" to StepStatus.Active,
        "Confirmar" to StepStatus.Pending)
}
