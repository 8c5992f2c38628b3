/*
 * Fills the detail view for one category row. Each call passes setOutput the shared state and a
 * pair: the category name as the title, plus four labeled lines for count, units, total and share
 * of the total.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.shared.api.dto.SalesByCategoryRowDto
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCentsTrimmed
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal

internal class CategoryRowLoader(
    private val row: SalesByCategoryRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // The share line uses one decimal place followed by a percent sign.
        setOutput(
            output,
            row.categoryName to listOf(
            ReportDetailRow("Productos", row.productCount.toString()),
            ReportDetailRow("Unidades", formatCentsTrimmed(row.unitsSold)),
            ReportDetailRow("Total", formatCents(row.totalCents)),
            ReportDetailRow("% del total", "${formatDecimal(row.percentage, 1)}%"),
        ),
        )
    }
}
