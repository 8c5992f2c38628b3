/*
 * Draws the leading content of a reorder item's row: the SKU and an optional supplier come first.
 * A weighted spacer then pushes the stock and cost summary to the end of the row.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.ReorderRow as ProductItem

/** Contenido de la tarjeta de un item: SKU, proveedor si lo hay y, al final, stock y costo estimado. */
internal class FilterSummaryContent(
    private val item: ProductItem,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null SKU renders as a dash instead of being left out.
        Text(
            text = item.sku ?: "—",
            color = AppPalette.Steel,
            style = AppTypography.getButtonTextStyle(),
        )
        item.supplierName?.let { supplier -> SectionTitle(supplier) }
        // Weight is only available inside RowScope, so the scope is entered explicitly; the spacer
        // absorbs all leftover width.
        with(scope) { Spacer(modifier = Modifier.weight(1f)) }
        Text(
            text = "stock ${MoneyFormatter.formatCompact(item.currentStock)} · ${MoneyFormatter.formatCents(item.estimatedCostCents)}",
            color = AppPalette.Steel,
            style = AppTypography.getButtonTextStyle(),
        )
    }
}
