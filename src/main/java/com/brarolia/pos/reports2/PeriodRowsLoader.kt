/*
 * Click handler that replaces the shared detail state with the row's concept and four formatted
 * lines: period A, period B, the amount difference and the percentage change.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.features.reports.model.ComparisonRow

internal class PeriodRowsLoader(
    private val report: ComparisonRow,
    private val state: MutableState<Pair<String, List<ReportDetailRow>>>,
) : () -> Unit {
    override fun invoke() {
        // One assignment swaps title and lines together; unlike the card's label, the percentage
        // here keeps its sign.
        state.value = Pair(
            report.concept,
            listOf(
                ReportDetailRow("Periodo A", MoneyFormatter.formatCents(report.valueACents)),
                ReportDetailRow("Periodo B", MoneyFormatter.formatCents(report.valueBCents)),
                ReportDetailRow("\u0394 \$", MoneyFormatter.formatCents(report.differenceCents)),
                ReportDetailRow("\u0394 %", MoneyFormatter.formatDecimal(report.changePercent, 1) + "%"),
            ),
        )
    }
}
