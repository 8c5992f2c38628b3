/*
 * Renders one lot-profit row of a lazy list as a SummaryCard, with EntryRows as its detail action
 * and EntryHeaderContent as its header.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.LotProfitRow

/**
 * Every element at a rendered index must be a LotProfitRow, or the cast throws. Rank is one-based,
 * so index 0 gives rank 1. Estimated names gain a " ~" suffix. remember keeps one EntryRows per
 * entry across recompositions.
 */
fun EntryListItem(
    items: List<*>,
    state: MutableState<Pair<String, List<ReportDetailRow>>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = (items[index]) as LotProfitRow
    val displayName = entry.productName + if (entry.estimated) " ~" else ""
    SummaryCard(
        title = displayName,
        primaryValue = MoneyFormatter.formatCents(entry.profitCents),
        rank = index + 1,
        chartValue = entry.profitCents.toDisplayValue(),
        onDetails = remember(entry) { EntryRows(entry, state) },
        headerContent = EntryHeaderContent(entry),
    )
}
