/*
 * Renders the card for one list index, showing the product name and the suggested quantity with a
 * plus sign. A click on the card runs a DetailRowsBuilder for that item.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.ReorderRow as ProductItem

/** Tarjeta de cada item de la lista; al tocarla publica las filas de su detalle. */
internal class ItemCardContent(
    private val items: List<ProductItem>,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on the item keeps the same click handler across recompositions until the
        // item changes.
        SummaryCard(
            title = item.productName,
            value = "+" + MoneyFormatter.formatCompact(item.suggestedQty),
            onClick = remember(item) { DetailRowsBuilder(item, rowsState) },
            leadingVisual = { FilterSummaryContent(item)(this) },
        )
    }
}
