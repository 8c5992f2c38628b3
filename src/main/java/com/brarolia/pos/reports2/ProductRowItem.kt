/*
 * Shows the product row at the given index as a ranked summary card with its formatted total, a
 * percentage bar and a click handler tied to the shared navigator state.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto

@Composable
fun ProductRowItem(rows: List<SalesByProductRowDto>, navigator: MutableState<*>, index: Int) {
    val row = rows[index]
    // Index 2 gets rank 3, and a percentage of 8.0 gives bar progress 0.08; the handler is
    // remembered per row, so it is rebuilt only when the row changes.
    ReportComposables.SummaryCard(
        title = row.productName,
        amount = MoneyFormatter.formatCents(row.totalCents),
        rank = index + 1,
        progress = (row.percentage / 100.0).toFloat(),
        progressLabel = "${MoneyFormatter.formatDecimal(row.percentage, 1)}%",
        onClick = remember(row) { ProductRowLoader(row, navigator) },
        content = { ProductRowContent(row) },
    )
}
