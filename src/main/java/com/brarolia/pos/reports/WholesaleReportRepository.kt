/*
 * Builds a wholesale versus retail breakdown for a date range. It normalizes the dates with
 * DateRanges.dateRange, reads per-product rows, computes each product's unrounded wholesale share,
 * then sums the mapped rows to get overall totals and the overall share. A null product name
 * becomes "—" and a blank category becomes null.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.abc.DateRanges

class WholesaleReportRepository(
    private val database: EnaroDb,
) : WholesaleReportService {

    override fun getWholesaleReport(dateFrom: String, dateTo: String): WholesaleRetailResult {
        val (from, to) = DateRanges.dateRange(dateFrom, dateTo)

        val rows = database.wholesaleRetailReportQueries
            .selectWholesaleByProduct(from, to)
            .executeAsList()
            .map { dto ->
                val total = dto.wholesale_cents + dto.retail_cents
                WholesaleRow(
                    productId = dto.product_id,
                    productName = dto.product_name ?: "—",
                    categoryName = dto.category_name.takeIf { it.isNotBlank() },
                    sku = dto.sku,
                    wholesaleCents = dto.wholesale_cents,
                    retailCents = dto.retail_cents,
                    wholesalePct = if (total > 0) (dto.wholesale_cents.toDouble() / total) * 100.0 else 0.0,
                )
            }

        // The totals are summed from the listed rows, so they always agree with them. For example,
        // 3000 wholesale and 1000 retail give 75.0; a zero grand total gives 0.
        val totalWholesale = rows.sumOf { it.wholesaleCents }
        val totalRetail = rows.sumOf { it.retailCents }
        val grandTotal = totalWholesale + totalRetail

        return WholesaleRetailResult(
            rows = rows,
            totalWholesaleCents = totalWholesale,
            totalRetailCents = totalRetail,
            wholesalePct = if (grandTotal > 0) (totalWholesale.toDouble() / grandTotal) * 100.0 else 0.0,
        )
    }
}
