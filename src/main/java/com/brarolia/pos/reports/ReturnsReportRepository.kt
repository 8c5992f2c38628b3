/*
 * Computes the returns report for a date range by converting the two date strings, then running
 * four queries: overall totals, completed-sale count, and per-product and per-reason breakdowns.
 * Per-product shares and the return rate are derived in code, and the top product and reason are
 * simply the first rows the queries return.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import kotlin.ranges.coerceAtLeast

/**
 * SQLDelight-backed returns report.
 * Analiza devoluciones por producto y motivo.
 */
class ReturnsReportRepository(private val db: EnaroDb) : ReturnsReportSource {

    override fun loadReturnsReport(startDate: String, endDate: String): ReturnsReportResult {
        val (start, end) = DateRanges.toIsoRange(startDate, endDate)

        val totals = db.returnsReportQueries.returnsTotals(start, end).executeAsOne()
        val salesCount = db.returnsReportQueries.completedSalesCount(start, end).executeAsOne()

        // The floor of 1 only guards the division below; with zero refunds every share is 0.0, and
        // the unfloored total is what gets reported.
        val refundTotal = totals.refund_cents.coerceAtLeast(1L)

        val byProduct = db.returnsReportQueries.returnsByProduct(start, end).executeAsList()
            .map { r ->
                ReturnProductRow(
                    productId = r.product_id,
                    productName = r.product_name ?: "—",
                    sku = r.sku,
                    returnCount = r.return_count,
                    units = r.units,
                    refundCents = r.refund_cents,
                    pctOfTotal = r.refund_cents.toDouble() / refundTotal.toDouble() * 100.0
                )
            }

        val byReason = db.returnsReportQueries.returnsByReason(start, end).executeAsList()
            .map { r ->
                ReturnReasonSlice(
                    reason = r.reason,
                    count = r.cnt,
                    refundCents = r.refund_cents
                )
            }

        // Return rate as a percent of completed sales, e.g. 3 returns over 60 sales gives 5.0;
        // zero sales yields 0.0 instead of dividing by zero.
        val returnRate = if (salesCount > 0L) {
            totals.return_count.toDouble() / salesCount.toDouble() * 100.0
        } else 0.0

        return ReturnsReportResult(
            byProduct = byProduct,
            byReason = byReason,
            returnCount = totals.return_count,
            refundCents = totals.refund_cents,
            salesCount = salesCount,
            returnRatePct = returnRate,
            topProductName = byProduct.firstOrNull()?.productName,
            topReason = byReason.firstOrNull()?.reason
        )
    }
}
