/*
 * Builds a two-period revenue comparison from the local database. For each range,
 * fetchPaymentSummary runs a totals query and a per-product query. It turns the product rows into
 * a map from key to (label, revenue), either per product or summed per category. It then merges
 * both maps into comparison rows.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.PeriodComparisonReportQueries

/**
 * Reads comparison data for two time ranges from the local database.
 */
class PeriodComparisonRepository(private val database: EnaroDb) : PaymentSummarySource {

    private val periodComparisonQueries: PeriodComparisonReportQueries
        get() = database.periodComparisonReportQueries

    override fun fetchPaymentSummary(
        periodAFrom: String,
        periodATo: String,
        periodBFrom: String,
        periodBTo: String,
        byProduct: Boolean,
    ): PeriodComparisonResult {
        val totalsA = periodTotals(periodAFrom, periodATo)
        val totalsB = periodTotals(periodBFrom, periodBTo)
        val mapA    = productRevenueMap(periodAFrom, periodATo, byProduct)
        val mapB    = productRevenueMap(periodBFrom, periodBTo, byProduct)

        // This is a set union, so a key seen in either period yields exactly one row, and the
        // period lacking it contributes 0 cents.
        val allKeys = (mapA.keys + mapB.keys)
        val rows = allKeys.map { id ->
            val entryA = mapA[id]
            val entryB = mapB[id]
            // The label comes from period A, else from period B, else from the raw key.
            ComparisonRow(
                concept     = entryA?.first ?: entryB?.first ?: id,
                valueACents = entryA?.second ?: 0L,
                valueBCents = entryB?.second ?: 0L,
            )
        }.sortedByDescending { it.differenceCents }

        return PeriodComparisonResult(totalsA, totalsB, rows)
    }

    private fun periodTotals(periodFrom: String, periodTo: String): PeriodMetrics {
        val (isoFrom, isoTo) = DateRanges.toIsoRange(periodFrom, periodTo)
        // executeAsOne requires exactly one result row and throws otherwise.
        val row = periodComparisonQueries.comparisonPeriodTotals(isoFrom, isoTo).executeAsOne()
        return PeriodMetrics(
            revenueCents = row.revenue_cents,
            units        = row.units,
            salesCount   = row.sales_count,
        )
    }

    private fun productRevenueMap(
        periodFrom: String,
        periodTo: String,
        byProduct: Boolean,
    ): Map<String, Pair<String, Long>> {
        val (isoFrom, isoTo) = DateRanges.toIsoRange(periodFrom, periodTo)
        val rows = periodComparisonQueries.comparisonByProduct(isoFrom, isoTo).executeAsList()

        return if (byProduct) {
            // If product_id repeats, the last row wins, and a null name is shown as "—".
            rows.associate { it.product_id to ((it.product_name ?: "—") to it.revenue_cents) }
        } else {
            // Aggregate to category level
            rows.groupBy { it.category_name }
                .mapValues { (catName, products) ->
                    catName to products.sumOf { it.revenue_cents }
                }
        }
    }
}
