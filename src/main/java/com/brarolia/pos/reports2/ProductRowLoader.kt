/*
 * Fills the detail view for one product row. Invoking it titles the view with the product name and
 * sends six labeled lines to setOutput along with the shared state.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCentsTrimmed
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto

private class ProductRowLoader(
    private val row: SalesByProductRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // A null SKU and a null category both fall back to an em dash, so every line has a value.
        // Only the category line sets multiline to false.
        setOutput(
            output,
            row.productName to listOf(
                ReportDetailRow("SKU", row.sku ?: "—"),
                ReportDetailRow("Categoría", row.categoryName ?: "—", multiline = false),
                ReportDetailRow("Unidades", formatCentsTrimmed(row.unitsSold)),
                ReportDetailRow("Ingreso", formatCents(row.totalCents)),
                ReportDetailRow("Precio prom.", formatCents(row.avgUnitPriceCents)),
                ReportDetailRow("% del total", "${formatDecimal(row.percentage, 1)}%"),
            ),
        )
    }
}
