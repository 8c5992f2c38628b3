/*
 * Builds the detail rows for one inventory-valuation row and writes them, titled with the product
 * name, into the shared sink when the card is tapped.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto

internal class ValuationEntryBuilder(
    private val row: InventoryValuationRowDto,
    private val sink: MutableState<Pair<String, List<ReportDetailRow>>?>
) : () -> Unit {
    override fun invoke() {
        val myRow = row
        val myEntries = buildList {
            add(ReportDetailRow("SKU", myRow.sku ?: "—"))
            add(ReportDetailRow("Categoría", myRow.categoryName ?: "—", highlight = false))
            add(ReportDetailRow("Stock", "${formatCompact(myRow.currentStock)} ${myRow.baseUnit}", highlight = false))
            // A last cost of zero or below is treated as unknown and shown as an em dash, while
            // the valuation is always formatted even when zero.
            add(ReportDetailRow("Costo prom.", if (myRow.lastCostCents > 0) formatCents(myRow.lastCostCents) else "—"))
            add(ReportDetailRow("Valor estimado", formatCents(myRow.valuationCents)))
        }
        sink.let { target ->
            val accessor = target
            accessor.value = myRow.productName to myEntries
        }
    }
}
