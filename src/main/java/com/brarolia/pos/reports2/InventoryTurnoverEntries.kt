/*
 * Builds the detail view for one inventory-turnover row. When invoked, it publishes the product
 * name and a labelled list of its figures into a shared MutableState.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto

internal class InventoryTurnoverEntries(
    private val row: InventoryTurnoverRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // Assigning output.value replaces any earlier title and rows at once, so Compose readers
        // of that state recompose with the new pair. If turnoverRate is infinite or NaN, isFinite
        // is false and "∞" is shown.
        output.value = row.productName to listOf(
            ReportDetailRow(label = "SKU", value = row.sku ?: "—"),
            ReportDetailRow(label = "Stock promedio", value = MoneyFormatter.formatCompact(row.avgStock)),
            ReportDetailRow(label = "Vendidas", value = MoneyFormatter.formatCompact(row.unitsSold)),
            ReportDetailRow(label = "Rotación",
                value = if (row.turnoverRate.isFinite()) "${MoneyFormatter.formatDecimal(row.turnoverRate, decimals = 1)}x" else "∞"),
            ReportDetailRow(label = "Días de suministro", value = row.daysOfSupply?.let { MoneyFormatter.formatDecimal(it, decimals = 1) } ?: "—"),
        )
    }
}
