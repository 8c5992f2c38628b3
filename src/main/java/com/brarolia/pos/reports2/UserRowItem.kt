/*
 * Shows the user row at the given index as a ranked summary card without a progress bar; index 0
 * gets rank 1, and the click handler is rebuilt only when the row changes.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto

@Composable
fun UserRowItem(rows: List<SalesByUserRowDto>, navigator: MutableState<*>, index: Int) {
    val row = rows[index]
    ReportComposables.SummaryCard(
        title = row.userName,
        amount = MoneyFormatter.formatCents(row.totalCents),
        rank = index + 1,
        onClick = remember(row) { UserRowLoader(row, navigator) },
        content = { UserRowContent(row) },
    )
}
