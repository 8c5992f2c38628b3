/*
 * Builds the detail view for one movement-summary row when its card is tapped, by publishing a
 * title and a list of labeled rows into a shared state that other code reads.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto

internal class MovementSummaryEntryBuilder(
    private val row: InventoryMovementSummaryRowDto,
    private val sink: MutableState<Pair<String, List<ReportDetailRow>>?>
) : () -> Unit {
    override fun invoke() {
        val myRow = row
        val myEntries = buildList {
            // Any direction other than exactly "IN", including lowercase or unknown values, is
            // labeled Salida.
            add(ReportDetailRow("Dirección", if (myRow.direction == "IN") "Entrada" else "Salida", highlight = false))
            add(ReportDetailRow("Total movimientos", myRow.totalMovements.toString()))
            add(ReportDetailRow("Cantidad total", formatCompact(myRow.totalQuantity)))
        }
        sink.let { target ->
            val accessor = target
            accessor.value = myRow.movementType to myEntries
        }
    }
}
