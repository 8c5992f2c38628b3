/*
 * Builds an ABC classification of products over a date range. It loads cost per product and
 * revenue per product, and takes either revenue or revenue minus cost as each product's
 * contribution. It ranks products by contribution and assigns classes from running percentages
 * checked against the thresholds. Only the revenue query is filtered by category.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.AbcReportQueries
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.SelectRevenueByProduct
import com.brarolia.pos.abc.DateRanges
import kotlin.math.roundToLong

class AbcReportRepository(private val db: EnaroDb) : AbcReportSource {

    /**
     * Read from db on every access rather than stored.
     */
    private val queries: AbcReportQueries
        get() = db.abcReportQueries

    override fun loadAbcReport(
        startDate: String,
        endDate: String,
        categoryId: String?,
        metric: AbcMetric,
        thresholds: AbcThresholds,
    ): AbcResult {
        data class Base(
            val r: SelectRevenueByProduct,
            val profit: Long,
            val contribution: Long,
        )

        val (from, to) = DateRanges.toIsoRange(startDate, endDate)

        // Cost is rounded to whole cents; if a product id repeats, associate keeps the last value.
        val cogsByProduct = queries.selectCogsByProduct(from, to).executeAsList().associate {
            it.product_id to it.cogs_cents.roundToLong()
        }

        val baseRows = queries
            .selectRevenueByProduct(from, to, categoryId)
            .executeAsList()
            .map { rev ->
                val cogs = cogsByProduct[rev.product_id] ?: 0L
                // A product with no cost row counts as zero cost, so its profit equals its
                // revenue.
                val profit = rev.revenue_cents - cogs
                val contribution = if (metric == AbcMetric.REVENUE) rev.revenue_cents else profit
                Base(r = rev, profit = profit, contribution = contribution)
            }
            .sortedByDescending { it.contribution }

        // The total is floored at 1 so an empty or zero-sum list never divides by zero.
        val totalContribution = baseRows.sumOf { it.contribution }.toDouble().coerceAtLeast(1.0)
        var cumulativePct = 0.0
        val rows = baseRows.map { base ->
            val individualPct = (base.contribution.toDouble() / totalContribution) * 100.0
            // The class follows the cumulative share of the rows ranked above this one
            val abcClass = when {
                // With thresholds 80 and 95 and shares of 50, 35, 10 and 5, the shares before each
                // row are 0, 50, 85 and 95, which gives A, A, B and C.
                cumulativePct < thresholds.a -> AbcClass.A
                cumulativePct < thresholds.b -> AbcClass.B
                else -> AbcClass.C
            }
            // Added after classifying, so the stored cumulativePct includes this row's own share.
            cumulativePct += individualPct
            val rev = base.r
            val cogs = cogsByProduct[rev.product_id] ?: 0L
            AbcRow(
                productId = rev.product_id,
                productName = rev.product_name ?: "—",
                sku = rev.sku,
                categoryName = rev.category_name.ifBlank { null },
                revenueCents = rev.revenue_cents,
                profitCents = base.profit,
                unitsSold = rev.units_sold,
                contributionCents = base.contribution,
                individualPct = individualPct,
                cumulativePct = cumulativePct,
                abcClass = abcClass,
            )
        }

        // Class A's share is the sum of its rows' individual percentages.
        val classA = rows.filter { it.abcClass == AbcClass.A }
        return AbcResult(
            rows = rows,
            countA = classA.size,
            countB = rows.count { it.abcClass == AbcClass.B },
            countC = rows.count { it.abcClass == AbcClass.C },
            classAContributionPct = classA.sumOf { it.individualPct },
        )
    }

    override fun loadCategories(): Result<List<FilterOption>> {
        // Maps active cached categories to id and name filter options.
        return Result.success(db.cachedCategoryQueries.selectActive().executeAsList().map { FilterOption(it.id, it.name) })
    }
}
