/*
 * Publishes the detail view for one shortage row by setting the shared MutableState to the product
 * name plus seven labelled figures.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.ShortageRowDto

private class ShortageRowEntries(
    private val row: ShortageRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // Average daily sales and the suggested order quantity are formatted with no null
        // fallback. Minimum stock, days until stockout, SKU and last purchase show "—" when null.
        // Days until stockout and daily sales are formatted to one decimal.
        output.value = row.productName to listOf(
            ReportDetailRow(label = "SKU", value = row.sku ?: "—"),
            ReportDetailRow(label = "Stock", value = MoneyFormatter.formatCompact(row.currentStock)),
            ReportDetailRow(label = "Mínimo", value = row.minimumStock?.let { MoneyFormatter.formatCompact(it) } ?: "—"),
            ReportDetailRow(label = "Venta/día", value = MoneyFormatter.formatDecimal(row.avgDailySales, decimals = 1)),
            ReportDetailRow(label = "Días hasta agotarse", value = row.daysUntilStockout?.let { MoneyFormatter.formatDecimal(it, decimals = 1) } ?: "—"),
            ReportDetailRow(label = "Sugerido", value = MoneyFormatter.formatCompact(row.suggestedOrderQuantity)),
            ReportDetailRow(label = "Última compra", value = row.lastPurchaseDate ?: "—")
        )
    }
}
