/*
 * Turns one stock-status row into the title and labeled detail rows shown after its card is
 * tapped, storing the pair in a shared MutableState that other code observes.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.shared.api.dto.StockStatusRowDto

internal class StockStatusEntryBuilder(
    private val row: StockStatusRowDto,
    private val sink: MutableState<Pair<String, List<ReportDetailRow>>?>
) : () -> Unit {
    override fun invoke() {
        val myRow = row
        val myEntries = buildList {
            // Missing optional fields (SKU, category, minimum, last movement) show an em dash
            // instead of being omitted, so the list always has seven rows.
            add(ReportDetailRow("SKU", myRow.sku ?: "—"))
            add(ReportDetailRow("Categoría", myRow.categoryName ?: "—", highlight = false))
            add(ReportDetailRow("Unidad", myRow.baseUnit, highlight = false))
            add(ReportDetailRow("Stock", formatCompact(myRow.currentStock)))
            add(ReportDetailRow("Mínimo", myRow.minimumStock?.let { formatCompact(it) } ?: "—"))
            add(ReportDetailRow("Status", statusLabel(myRow.status), highlight = false))
            // Only the first ten characters of the value are kept.
            add(ReportDetailRow("Último movimiento", myRow.lastMovementAt?.take(10) ?: "—"))
        }
        sink.let { target ->
            val accessor = target
            accessor.value = myRow.productName to myEntries
        }
    }
}
