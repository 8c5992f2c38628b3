/*
 * Adds one summary card per wholesale product row to a lazy list. Each card shows the product's
 * wholesale amount, its position in the list and a bar filled from its wholesale percentage.
 * Clicking a card writes the product name and a list of detail rows into the shared selectedDetail
 * state, so whatever reads that state can show them.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTheme
import com.brarolia.pos.reports.WholesaleRow

/**
 * Must be called inside a lazy list's content block because it extends LazyListScope; each click
 * replaces selectedDetail's value rather than adding to it.
 */
internal fun LazyListScope.ProductListItemContent(
    items: List<WholesaleRow>,
    selectedDetail: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    // count is index + 1, so numbering starts at one; wholesalePct is read as 0 to 100, so 25.0
    // becomes progress 0.25f. A null sku or category shows "—" in the details instead.
    itemsIndexed(items) { index, prod ->
        SummaryCard(
            title = prod.productName,
            value = MoneyFormatter.formatCents(prod.wholesaleCents),
            count = index + 1,
            progress = (prod.wholesalePct / 100.0).toFloat(),
            progressLabel = "${MoneyFormatter.formatDecimal(prod.wholesalePct, 1)}% may",
            onClick = {
                selectedDetail.value = prod.productName to listOf(
                    ReportDetailRow("SKU", prod.sku ?: "—"),
                    ReportDetailRow("Categoría", prod.categoryName ?: "—", false),
                    ReportDetailRow("Menudeo", MoneyFormatter.formatCents(prod.retailCents)),
                    ReportDetailRow("Mayoreo", MoneyFormatter.formatCents(prod.wholesaleCents)),
                    ReportDetailRow("% mayoreo", "${MoneyFormatter.formatDecimal(prod.wholesalePct, 1)}%"),
                )
            },
            leadingVisual = {
                Text(
                    prod.sku ?: "—",
                    color = PosPalette.Steel,
                    style = PosTheme.buttonTextStyle
                )
                prod.categoryName?.let { SectionTitle(it) }
                Spacer(Modifier.weight(1f))
                Text(
                    "menudeo ${MoneyFormatter.formatCents(prod.retailCents)}",
                    color = PosPalette.Steel,
                    style = PosTheme.buttonTextStyle
                )
            },
        )
    }
}
