/*
 * Shows the trend row at the given index as an unranked summary card titled by its period, with a
 * click handler that is remembered per row and rebuilt only when the row changes.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.SalesTrendRowDto

@Composable
fun TrendRowItem(rows: List<SalesTrendRowDto>, navigator: MutableState<*>, index: Int) {
    val row = rows[index]
    ReportComposables.SummaryCard(
        title = row.period,
        amount = MoneyFormatter.formatCents(row.totalCents),
        onClick = remember(row) { TrendRowLoader(row, navigator) },
        content = { TrendRowContent(row) },
    )
}
