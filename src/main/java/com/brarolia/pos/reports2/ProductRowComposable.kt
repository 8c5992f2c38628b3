/*
 * Renders one dead-stock product as a clickable summary card inside a lazy list. The card shows
 * the name, immobilized value, SKU, optional category badge and days without a sale. Clicking it
 * builds a labelled detail list and writes it, paired with the product name, into the MutableState
 * supplied by the caller.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.DeadStockRow

/**
 * Lazy-list item content for a single dead-stock product row. Clicking the summary card
 * puts the product's name and detail rows into [rowsState].
 */
class ProductRowComposable<TItem>(
    private val items: List<TItem>,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a DeadStockRow, or this cast throws.
        val product = items[index] as DeadStockRow
        // The click lambda is remembered with product as its key, so it is rebuilt only when a
        // different row object arrives at this index.
        ReportComposables.SummaryCard(
            product.productName,
            MoneyFormatter.formatCents(product.immobilizedValueCents),
            onClick = remember(product) {
                {
                    val detail = product

                    // Each click replaces the whole Pair. Missing values show "—". The last-sale
                    // text keeps at most its first ten characters, and a null becomes "Nunca".
                    rowsState.value = detail.productName to listOf(
                        ReportDetailRow("SKU", detail.sku ?: "—"),
                        ReportDetailRow("Categoría", detail.categoryName ?: "—", false),
                        ReportDetailRow("Stock", MoneyFormatter.formatCompact(detail.currentStock)),
                        ReportDetailRow("Costo", MoneyFormatter.formatCents(detail.lastCostCents)),
                        ReportDetailRow("Valor inmovilizado", MoneyFormatter.formatCents(detail.immobilizedValueCents)),
                        ReportDetailRow("Última venta", detail.lastSaleAt?.take(10) ?: "Nunca"),
                        ReportDetailRow("Días sin venta", detail.daysSinceLastSale?.toString() ?: "—")
                    )
                }
            },
        ) {
            Text(
                product.sku ?: "—",
                color = AppPalette.textSecondary,
                style = AppTypography.caption,
            )
            // The badge is drawn only when the product has a category.
            product.categoryName?.let { ReportComposables.CategoryBadge(it) }
            Spacer(Modifier.weight(1f))
            // A null day count renders as "— días".
            Text(
                (product.daysSinceLastSale?.toString() ?: "—") + " días",
                color = AppPalette.textSecondary,
                style = AppTypography.caption,
            )
        }
    }
}
