/*
 * Builds the labelled detail rows for one reorder item and publishes them, with the product name,
 * into a shared Compose state; as a no-argument function object it can be passed straight in as a
 * click handler.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.ReorderRow as ProductItem

/** Construye las filas del detalle de un item y las guarda en el estado junto con su nombre. */
internal class DetailRowsBuilder(
    private val item: ProductItem,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // A missing SKU or supplier shows a dash; every other figure is formatted compactly,
        // except the cost, which is read as cents.
        val rows = listOf(
            ReportDetailRow(label = "SKU", value = item.sku ?: "—"),
            ReportDetailRow(label = "Proveedor", value = item.supplierName ?: "—", mono = false),
            ReportDetailRow(label = "Stock", value = MoneyFormatter.formatCompact(item.currentStock)),
            ReportDetailRow(label = "Mínimo", value = MoneyFormatter.formatCompact(item.minimumStock)),
            ReportDetailRow(label = "Demanda/día", value = MoneyFormatter.formatCompact(item.dailyDemand)),
            ReportDetailRow(label = "Punto de reorden", value = MoneyFormatter.formatCompact(item.reorderPoint)),
            ReportDetailRow(label = "Sugerido", value = MoneyFormatter.formatCompact(item.suggestedQty)),
            ReportDetailRow(label = "Costo estimado", value = MoneyFormatter.formatCents(item.estimatedCostCents)),
        )

        // A single assignment replaces the name and the rows together, so readers never see a
        // mismatched pair.
        rowsState.value = Pair(item.productName, rows)
    }
}
