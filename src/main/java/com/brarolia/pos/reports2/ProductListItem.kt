/*
 * Renders one product-profit row of a lazy list as a SummaryCard, with ProductRows as its detail
 * action and ProductHeaderContent as its header.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.ProductProfitRow

/**
 * Elements at rendered indexes must be ProductProfitRow, or the cast throws. Rank is index plus
 * one, so the first item is rank 1. An estimated product named Soap shows as "Soap ~". remember
 * keeps one ProductRows per product.
 */
fun ProductListItem(
    items: List<*>,
    state: MutableState<Pair<String, List<ReportDetailRow>>>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val product = (items[index]) as ProductProfitRow
    val displayName = product.productName + if (product.estimated) " ~" else ""
    SummaryCard(
        title = displayName,
        primaryValue = MoneyFormatter.formatCents(product.profitCents),
        rank = index + 1,
        chartValue = product.profitCents.toDisplayValue(),
        onDetails = remember(product) { ProductRows(product, state) },
        headerContent = ProductHeaderContent(product),
    )
}
