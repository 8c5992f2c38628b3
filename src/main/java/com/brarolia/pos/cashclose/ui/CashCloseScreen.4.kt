package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.sync2.BackupStatus

@Composable
private fun CashCloseSummary(
    dto: CashCloseSummaryDto, showCutNotice: Boolean,
    modifier: Modifier = Modifier, dayCount: Int = 0, dayTotalCents: Long = 0L,
    dayStatus: String = "", dayBackupStatus: BackupStatus? = null,
) {
    Column(modifier) {
        // With the default arguments the day cards are skipped, so callers without day data get
        // only the shift summary. Each day card adds its own gap below.
        if (dayStatus.isNotBlank()) { DayStatusCard(dayStatus, dayBackupStatus); Spacer(Modifier.height(12.dp)) }
        if (dayCount > 0) { CountLine(dayCount); Spacer(Modifier.height(12.dp)) }
        // A zero or negative day total hides this line, just as a zero count hides the line above.
        if (dayTotalCents > 0) { AmountLine(dayTotalCents); Spacer(Modifier.height(12.dp)) }
        sectionTitle("Resumen de ventas del turno")
        Spacer(Modifier.height(10.dp))
        // Equal weights give each amount half of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledAmount("Efectivo", MoneyFormatter.formatCents(dto.cashTotalCents), Modifier.weight(1f))
            LabeledAmount("Tarjeta", MoneyFormatter.formatCents(dto.cardTotalCents), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            LabeledAmount("Transferencia",
                MoneyFormatter.formatCents(dto.transferTotalCents), Modifier.weight(1f))
            LabeledAmount("Tickets", dto.salesCount.toString(), Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
        TotalsRow(dto.grandTotalCents, dto.averageTicketCents)
        // Here the gap comes before the optional item, so the column never ends with blank space
        // when it is hidden.
        if (dto.refundsCount > 0) { Spacer(Modifier.height(12.dp)); RefundsLine(dto) }
        if (showCutNotice) { Spacer(Modifier.height(12.dp)); showCutEmailNotice() }
    }
}
