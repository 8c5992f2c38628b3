/*
 * Renders list item idx as a summary card with period B's amount and a delta label colored by the
 * difference's sign; clicking writes the row's details into the shared state.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.features.reports.model.ComparisonRow

internal class PeriodRowContent(
    private val rows: List<ComparisonRow>,
    private val state: MutableState<Pair<String, List<ReportDetailRow>>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val row = rows[idx]
        // The sign of differenceCents picks both color and symbol: 500 gives neutralColor with ▲,
        // -500 gives accentColor with ▼, 0 gives steel with =.
        val color = when {
            row.differenceCents > 0L -> StockColors.neutralColor
            row.differenceCents < 0L -> StockColors.accentColor
            else -> AppPalette.steel
        }
        val symbol = if (row.differenceCents > 0L) "▲" else if (row.differenceCents < 0L) "▼" else "="
        ReportComposables.SummaryCard(
            label = row.concept,
            value = MoneyFormatter.formatCents(row.valueBCents),
            onClick = remember(row) { PeriodRowsLoader(row, state) },
            valueContent = { DeltaLabel(row, symbol, color).invoke(this) },
        )
    }
}
