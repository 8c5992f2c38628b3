/*
 * Builds the discount report for a date range converted by DateRanges.toIsoRange. It reads the
 * discount totals, the completed-sales count and the per-promotion rows, then derives each
 * promotion's share and the share of sales that had a discount.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb

class DiscountReportRepository(
    private val database: EnaroDb
) : DiscountReportSource {
    override fun buildDiscountReport(from: String, to: String): DiscountsReportResult {
        val (start, end) = DateRanges.toIsoRange(from, to)
        val totals = database.discountsReportQueries.discountsTotals(start, end).executeAsOne()
        val salesCount = database.discountsReportQueries.completedSalesCount(start, end).executeAsOne()
        val totalDiscountCents = totals.discount_cents
        // Avoids division by zero when there are no discounts
        val discountDivisor = totalDiscountCents.coerceAtLeast(1L)

        // A promotion with 250 cents out of 1000 gets 25.0. When the total is 0, the divisor is 1.
        val rows = database.discountsReportQueries.discountsByPromotion(start, end).executeAsList()
            .map { row ->
                DiscountRow(
                    promoName = row.promo_name,
                    applications = row.applications,
                    units = row.units,
                    discountCents = row.discount_cents,
                    pctOfTotal = row.discount_cents.toDouble() / discountDivisor * 100.0,
                )
            }

        val salesWithDiscount = totals.sales_with_discount
        // 30 discounted sales out of 120 gives 25.0. With no completed sales the share is 0.0.
        val pctSalesWithDiscount = if (salesCount > 0) {
            salesWithDiscount.toDouble() / salesCount * 100.0
        } else {
            0.0
        }

        // topPromoName is the first row's name, so it follows the query's row order. It is null
        // when there are no rows.
        return DiscountsReportResult(
            rows = rows,
            totalDiscountCents = totalDiscountCents,
            salesWithDiscount = salesWithDiscount,
            salesCount = salesCount,
            pctSalesWithDiscount = pctSalesWithDiscount,
            topPromoName = rows.firstOrNull()?.promoName,
        )
    }
}
