package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatNumber
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.reports.GroupProfitRow
import com.brarolia.pos.abc.CostViewModel
import com.brarolia.pos.abc.CostViewModel.CostEvent
import com.brarolia.pos.abc.CostViewModel.CostUiState

// Filter bar: date range, product search, estimate toggle, reset and export.
@Composable
private fun FlowRowScope.CostFilterFields(state: CostUiState, viewModel: CostViewModel, exporting: Boolean) {
    PosTextField(
        state.fromDate,
        { viewModel.onEvent(CostEvent.FromDateChanged(it)) },
        Modifier.width(140.dp),
        "Desde"
    )
    PosTextField(
        state.toDate,
        { viewModel.onEvent(CostEvent.ToDateChanged(it)) },
        Modifier.width(140.dp),
        "Hasta"
    )
    PosTextField(
        state.productQuery,
        { viewModel.onEvent(CostEvent.ProductQueryChanged(it)) },
        Modifier.width(180.dp),
        "Producto"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.excludeEstimated, { viewModel.onEvent(CostEvent.SetExcludeEstimated(it)) })
        Text("Excluir estimados", color = PosPalette.TextSecondary, fontSize = 12.sp)
    }
    PosButton("Limpiar", { viewModel.onEvent(CostEvent.ClearFilters) }, variant = PosButtonVariant.Secondary)
    // The weighted spacer takes up the rest of the line, pushing the export menu to the far end of
    // the row it wraps onto.
    Spacer(Modifier.weight(1f))
    ExportMenu(state.export.format, exporting) { viewModel.onEvent(CostEvent.Export(it)) }
}

private fun LazyListScope.productItems(state: CostUiState) {
    items(state.products.size) { index ->
        val row = state.products[index]
        // Flag column: a sale without cost, an unusually high sale, or an estimated cost
        val (note, noteColor) = when {
            // Only one flag is shown per row, so the order of these checks sets priority. A
            // missing cost beats a high-sale flag, which beats an estimate. A zero cost is flagged
            // only when there was revenue, so products with no sales stay unmarked.
            row.cost == 0L && row.revenue > 0L -> "\u26a0 sin costo" to StockColors.Warning
            row.isHighSale -> "\u26a0 alta venta" to StockColors.Warning
            row.isEstimated -> "costo estimado" to PosPalette.TextSecondary
            else -> "" to PosPalette.TextSecondary
        }
        ReportTableRow {
            TableCell(row.name, 2f)
            // A null code shows as an empty cell.
            TableCell(row.code ?: "", 1f)
            TableCell(formatNumber(row.quantity), 1f)
            TableCell(formatMoney(row.revenue), 1f)
            TableCell(formatMoney(row.cost), 1f)
            // The profit cell is coloured by the sign or size of the profit, through profitColor.
            TableCell(formatMoney(row.profit), 1f, profitColor(row.profit))
            TableCell(formatDecimal(row.margin, 1) + "%", 0.8f)
            TableCell(note, 1f, noteColor)
        }
    }
}

private fun LazyListScope.groupItems(groups: List<GroupProfitRow>) {
    items(groups.size) { index ->
        val group = groups[index]
        ReportTableRow {
            TableCell(group.name, 2f)
            TableCell(group.count.toString(), 1f)
            TableCell(formatMoney(group.revenue), 1f)
            TableCell(formatMoney(group.cost), 1f)
            TableCell(formatMoney(group.profit), 1f, profitColor(group.profit))
            TableCell(formatDecimal(group.margin, 1) + "%", 0.9f)
        }
    }
}

/**
 * The index must be within state.lots, since the lot is read by position on each composition.
 */
@Composable
private fun LazyItemScope.LotRowItem(state: CostUiState, index: Int) {
    val lot = state.lots[index]
    ReportTableRow {
        TableCell(lot.productName, 1.6f)
        // A trailing "~" marks a lot whose cost is estimated
        TableCell(lot.lotNumber + (if (lot.isEstimated) " ~" else ""), 1.4f)
        // A missing date or turnover shows a dash instead of an empty cell, so it reads as "no
        // value" rather than blank.
        TableCell(lot.date ?: "\u2014", 1f)
        TableCell(formatMoney(lot.unitCost), 1f)
        TableCell(formatNumber(lot.quantity), 1f)
        TableCell(formatMoney(lot.revenue), 1f)
        TableCell(formatMoney(lot.profit), 1f, profitColor(lot.profit))
        TableCell(lot.turnover?.let { formatNumber(it) } ?: "\u2014", 1f)
    }
}
