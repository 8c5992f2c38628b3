/*
 * Builds the sales-by-unit report for a date range from one grouped query, mapping each row to a
 * UnitSalesRow with its percent of total revenue; blank or null units show as a dash.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import kotlin.ranges.coerceAtLeast

/**
 * SQLDelight-backed sales-by-unit report.
 */
class SalesByUnitRepository(private val db: EnaroDb) : SalesByUnitSource {

    override fun loadSalesByUnit(startDate: String, endDate: String): SalesByUnitResult {
        val (start, end) = DateRanges.toIsoRange(startDate, endDate)

        val rows = db.salesByUnitReportQueries
            .selectByUnit(start, end)
            .executeAsList()

        // Floored at 1 for division only, while the result reports the unfloored sum; e.g. 2500 of
        // 10000 cents gives 25.0.
        val totalRevenue = rows.sumOf { it.revenue_cents }.coerceAtLeast(1L)

        val unitRows = rows.map { row ->
            UnitSalesRow(
                unit = row.unit?.takeIf { it.isNotBlank() } ?: "—",
                qtySold = row.qty_sold,
                lineCount = row.line_count,
                revenueCents = row.revenue_cents,
                pctOfTotal = row.revenue_cents.toDouble() / totalRevenue.toDouble() * 100.0
            )
        }

        return SalesByUnitResult(
            rows = unitRows,
            totalRevenueCents = rows.sumOf { it.revenue_cents },
            topUnit = unitRows.firstOrNull()?.unit
        )
    }
}
