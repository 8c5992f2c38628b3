package com.brarolia.pos.reports2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.feature.reports.model.ProfitGroup
import com.brarolia.pos.reports.ProfitSummary
import com.brarolia.pos.feature.reports.viewmodel.ProfitReportViewModel

@Composable
private fun ProfitSummarySection(
    state: ProfitReportViewModel.UiState
) {
    // While the summary is null, every row falls back to "—".
    val p = state.summary
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(PosColors.surface)
                .border(1.dp, PosColors.border, RoundedCornerShape(10.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            SummaryRow(
                "Ingresos netos (ventas − reembolsos)",
                p?.let { formatCents(it.netRevenueCents) } ?: "—"
            )
            // Returns are already subtracted from net revenue, so this row is informational. A
            // zero amount shows "—", the same as a missing summary.
            SummaryRow(
                "Devoluciones y anulaciones (ya restadas)",
                p?.formatReturns() ?: "—"
            )
            SummaryRow("COGS (costo de lo vendido)", p?.let { formatCents(it.cogsCents) } ?: "—")
            SummaryRow("Ganancia bruta", p?.let { formatCents(it.grossProfitCents) } ?: "—", emphasized = true)
            SummaryRow("Margen", p?.let { formatDecimal(it.marginPct, 1) + "%" } ?: "—")
            // The shrinkage amount is nullable, so "—" here can mean either no summary or no
            // shrinkage value.
            SummaryRow("Pérdidas por merma (costo)", p?.shrinkageCostCents?.let { formatCents(it) } ?: "—")
            SummaryRow(
                "Renglones con costo estimado",
                p?.let { formatDecimal(it.estimatedCostPct, 1) + "%" } ?: "—"
            )
        }
        val rangeLabel = state.costingStartDate
        // The note appears only when a costing start date is known. When it is null, nothing is
        // added below the summary card.
        if (rangeLabel == null) {
        } else {
            Spacer(Modifier.height(12.dp))
            Text(
                "El costeo por lotes inició el $rangeLabel. " +
                    "Las ventas anteriores a esa fecha no tienen costo asignado y no aparecen en este reporte.",
                fontSize = 12.sp,
                color = PosColors.textMuted
            )
        }
    }
}

// Las devoluciones ya vienen restadas de los ingresos netos; aquí se muestran con signo menos.
private fun ProfitSummary.formatReturns(): String =
    if (returnsCents == 0L) "—" else "−${formatCents(returnsCents)}"

@Composable
private fun SummaryRow(label: String, value: String, emphasized: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label takes all remaining width, which keeps the value pushed to the right edge at
        // its natural width.
        Text(
            label,
            fontSize = 13.sp,
            color = PosColors.textMuted,
            modifier = Modifier.weight(1f)
        )
        // Only gross profit is emphasized, so it renders larger and bolder than the other values.
        Text(
            value,
            fontSize = if (emphasized) 16.sp else 14.sp,
            color = PosColors.textPrimary,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

// Tabla plana: un renglón por producto.
@Composable
private fun ProductTable(state: ProfitReportViewModel.UiState) {
    // Weights are relative widths. They sum to 8.8, so "Producto" gets 2/8.8 ≈ 23% of the row and
    // each weight-1 column ≈ 11%.
    val columns = listOf(
        "Producto" to 2f,
        "SKU" to 1f,
        "Vendidas" to 1f,
        "Ingreso" to 1f,
        "Costo" to 1f,
        "Ganancia" to 1f,
        "Margen" to 0.8f,
        "Alerta" to 1f
    )
    // The empty flag is taken from the same list the items come from, so the empty state and the
    // rows cannot disagree.
    ReportTable(columns, state.productRows.isEmpty()) {
        items(state.productRows) { row -> ProductProfitRow(row) }
    }
}

// Tabla por grupo; la primera columna lleva el nombre del agrupador.
@Composable
private fun BreakdownTable(
    rows: List<ProfitGroup>,
    title: String,
    empty: Boolean
) {
    // The first header is the grouping name passed in, so one table serves every breakdown.
    val columns = listOf(
        title to 2f,
        "Productos" to 1f,
        "Ingreso" to 1f,
        "Costo" to 1f,
        "Ganancia" to 1f,
        "Margen" to 0.9f
    )
    ReportTable(columns, rows.isEmpty()) {
        items(rows) { group -> ProfitGroupRow(group) }
    }
}

// Tabla de entradas de inventario con su costo unitario, ventas y saldo.
@Composable
private fun InventoryTable(
    state: ProfitReportViewModel.UiState
) {
    val columns = listOf(
        "Producto" to 1.6f,
        "Origen" to 1.4f,
        "Entrada" to 1f,
        "Costo u." to 1f,
        "Vendidas" to 1f,
        "Ingreso" to 1f,
        "Ganancia" to 1f,
        "Saldo" to 1f
    )
    ReportTable(columns, state.lotRows.isEmpty()) {
        items(state.lotRows) { lot -> LotProfitRow(lot) }
    }
}
