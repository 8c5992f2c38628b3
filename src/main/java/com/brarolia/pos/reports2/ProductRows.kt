/*
 * Publishes a product's name as title, together with its detail rows, into shared state when its
 * card's detail action fires.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.ProductProfitRow

internal class ProductRows(
    private val product: ProductProfitRow,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>>,
) : () -> Unit {
    override fun invoke() {
        val skuText = product.sku ?: "—"
        // Builds six rows in fixed order. A seventh alert row is appended last, and only when the
        // product is flagged as high sale but low profit, so the list holds six or seven rows.
        val rows = buildList {
            add(ReportDetailRow("SKU", skuText))
            add(ReportDetailRow("Vendidas", MoneyFormatter.formatCompact(product.unitsSold)))
            add(ReportDetailRow("Ingreso", MoneyFormatter.formatCents(product.revenueCents)))
            add(ReportDetailRow("Costo", MoneyFormatter.formatCents(product.costCents)))
            add(ReportDetailRow("Ganancia", MoneyFormatter.formatCents(product.profitCents)))
            // A percent sign is appended to the formatted margin here rather than by the formatter
            // call.
            add(ReportDetailRow("Margen", MoneyFormatter.formatDecimal(product.marginPct, 1) + "%"))
            if (product.highSaleLowProfit) {
                add(ReportDetailRow("Alerta", "Alta venta / baja ganancia", false))
            }
        }
        // Assigning the pair at once swaps title and rows together and replaces whatever an
        // earlier card wrote.
        rowsState.value = product.productName to rows
    }
}
