/*
 * When invoked, writes the product name and six detail rows for one purchase-versus-sales entry
 * into the shared MutableState.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto

internal class PurchaseVsSalesEntries(
    private val row: PurchaseVsSalesRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // Diferencia is read from row.difference and is not computed here from the purchased and
        // sold fields. Only SKU and the minimum stock have "—" fallbacks for null.
        output.value = row.productName to listOf(
            ReportDetailRow(label = "SKU", value = row.sku ?: "—"),
            ReportDetailRow(label = "Comprado", value = MoneyFormatter.formatCompact(row.purchasedQuantity)),
            ReportDetailRow(label = "Vendido", value = MoneyFormatter.formatCompact(row.soldQuantity)),
            ReportDetailRow(label = "Diferencia", value = MoneyFormatter.formatCompact(row.difference)),
            ReportDetailRow(label = "Stock", value = MoneyFormatter.formatCompact(row.currentStock)),
            ReportDetailRow(label = "Mínimo", value = row.minimumStock?.let { MoneyFormatter.formatCompact(it) } ?: "—"),
        )
    }
}
