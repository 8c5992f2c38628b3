/*
 * Holds one purchase-summary row and the shared state it writes to. Invoking it fills that state
 * with the product name as the title and seven detail rows.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto

/**
 * The row and the output are fixed when the object is built, so every call writes the same title
 * and rows into the same state.
 */
internal class PurchaseSummaryEntries(
    private val row: PurchaseSummaryRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    /**
     * lastPurchaseDate is shown as the raw string from the DTO, with no date formatting. SKU and
     * last purchase fall back to "—" when null, just like category and supplier.
     */
    override fun invoke() {
        // Cost fields are integer cents and go through formatCents. Category and supplier are
        // text, so they are marked mono = false, and null becomes "—".
        output.value = row.productName to listOf(
            ReportDetailRow(label = "SKU", value = row.sku ?: "—"),
            ReportDetailRow(label = "Categoría", value = row.categoryName ?: "—", mono = false),
            ReportDetailRow(label = "Proveedor", value = row.supplierName ?: "—", mono = false),
            ReportDetailRow(label = "Unidades", value = MoneyFormatter.formatCompact(row.totalQuantityPurchased)),
            ReportDetailRow(label = "Costo total", value = MoneyFormatter.formatCents(row.totalCostCents)),
            ReportDetailRow(label = "Costo promedio", value = MoneyFormatter.formatCents(row.avgUnitCostCents)),
            ReportDetailRow(label = "Última compra", value = row.lastPurchaseDate ?: "—")
        )
    }
}
