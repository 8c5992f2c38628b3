/*
 * Builds profit reports from rows that tie sold quantities to inventory lots. loadAllocations
 * turns each query row into an Alloc, with revenue prorated from the net sale line and cost taken
 * from the lot's unit cost, and filterEstimated then drops estimated lines when the filters ask
 * for it. The summary, product, lot and breakdown views all start from that pair of calls, and the
 * category and supplier views regroup the output of listProductRows. Amounts stay as Double
 * through each sum and are rounded to whole cents only after aggregation.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.ProfitReportQueries
import com.brarolia.pos.inventory2.MovementTypeLabels
import com.brarolia.pos.abc.DateRanges
import kotlin.math.roundToLong
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

class ProfitReportRepository(private val database: EnaroDb) : ProfitReportSource {

    /**
     * A getter, so the query object is read from the database on each access instead of being
     * cached.
     */
    private val queries: ProfitReportQueries get() = database.profitReportQueries

    override fun summarize(filters: ProfitReportFilters): ProfitSummary {
        val allAllocations = loadAllocations(filters)
        val allocations = filterEstimated(allAllocations, filters)
        // Summing before rounding avoids drift: three lines of 33.4 give 100.2, which rounds to
        // 100, while rounding each line first would give 99.
        val net = allocations.sumOf { it.revenueCents }.roundToLong()
        val cogs = allocations.sumOf { it.costCents }.roundToLong()
        val gross = net - cogs
        val (from, to) = dateRange(filters)
        // Uses the same date bounds but ignores search and excludeEstimated. A result with no rows
        // gives a null waste cost, so no waste is told apart from a waste cost of zero.
        val waste = database.lotConsumptionQueries.selectWasteCostByRange(from, to).executeAsOne()
        return ProfitSummary(
            netRevenueCents = net,
            cogsCents = cogs,
            grossProfitCents = gross,
            marginPct = if (net > 0) gross.toDouble() / net * 100.0 else 0.0,
            wasteCostCents = if (waste.rows_count > 0) waste.cost_cents.roundToLong() else null,
            // Measured over all lines, before estimated ones may be excluded
            estimatedLinePct = if (allAllocations.isNotEmpty()) {
                // Counts allocation lines, not cents, so one estimated line out of four gives 25.0
                // whatever the amounts are.
                allAllocations.count { it.isEstimated }.toDouble() / allAllocations.size * 100.0
            } else {
                0.0
            },
            reversedRevenueCents = -allocations
                .filter { it.qty < 0 }
                .sumOf { it.revenueCents }
                .roundToLong(),
        )
    }

    override suspend fun listProductRows(filters: ProfitReportFilters): List<ProductProfitRow> {
        val allocations = filterEstimated(loadAllocations(filters), filters)
        // Name and sku come from the first row of each group. unitsSold adds signed quantities, so
        // negative lines reduce it. The product counts as estimated if any of its lines is.
        val grouped = allocations.groupBy { it.productId }.map { (productId, rows) ->
            val revenue = rows.sumOf { it.revenueCents }.roundToLong()
            val cost = rows.sumOf { it.costCents }.roundToLong()
            ProductProfitRow(
                productId = productId,
                productName = rows.first().productName,
                sku = rows.first().sku,
                unitsSold = rows.sumOf { it.qty },
                revenueCents = revenue,
                costCents = cost,
                profitCents = revenue - cost,
                marginPct = if (revenue > 0) (revenue - cost).toDouble() / revenue * 100.0 else 0.0,
                isEstimated = rows.any { it.isEstimated },
            )
        }.sortedByDescending { it.profitCents }

        // A product is flagged when it is in the top ten by revenue but not in the top ten by
        // profit. With ten or fewer products every product is in both sets, so no product is
        // flagged.
        val topProfitIds = grouped.take(10).map { it.productId }.toSet()
        val topRevenueIds = grouped.sortedByDescending { it.revenueCents }.take(10).map { it.productId }.toSet()
        return grouped.map { row ->
            row.copy(
                highSaleLowProfit = row.productId in topRevenueIds && row.productId !in topProfitIds,
            )
        }
    }

    override suspend fun listLotRows(filters: ProfitReportFilters): List<LotProfitRow> {
        val allocations = filterEstimated(loadAllocations(filters), filters)
        // Allocations with no lot for the same product share one group. isEstimated, origin and
        // remaining come from that group's first row only.
        return allocations.groupBy { it.productId to it.lotId }.map { (key, rows) ->
            val sample = rows.first()
            val revenue = rows.sumOf { it.revenueCents }.roundToLong()
            val cost = rows.sumOf { it.costCents }.roundToLong()
            LotProfitRow(
                productId = sample.productId,
                productName = sample.productName,
                sku = sample.sku,
                lotId = sample.lotId,
                origin = sample.origin,
                entryDate = sample.entryDate,
                unitCostCents = sample.unitCostCents,
                unitsSold = rows.sumOf { it.qty },
                revenueCents = revenue,
                profitCents = revenue - cost,
                remaining = sample.lotRemaining,
                isEstimated = sample.isEstimated,
            )
        }.sortedWith(compareBy({ it.productId }, { it.lotId ?: "" }))
    }

    override suspend fun profitBreakdown(filters: ProfitReportFilters): List<AllocationDetailRow> {
        val allocations = filterEstimated(loadAllocations(filters), filters)
        // Ordering uses the raw consumption timestamp, while each row shows the sale's local date.
        return allocations.sortedByDescending { it.consumedAt }.map { allocation ->
            val revenue = allocation.revenueCents.roundToLong()
            val cost = allocation.costCents.roundToLong()
            AllocationDetailRow(
                consumedAt = allocation.saleDate,
                productName = allocation.productName,
                sku = allocation.sku,
                origin = allocation.origin,
                unitsSold = allocation.qty,
                unitCostCents = allocation.unitCostCents,
                revenueCents = revenue,
                costCents = cost,
                profitCents = revenue - cost,
                isEstimated = allocation.isEstimated,
            )
        }
    }

    /**
     * Gives an empty string when there is no current tenant row or its business name is null.
     */
    override suspend fun loadStoreName(): String =
        database.tenantQueries.selectCurrent().executeAsOneOrNull()?.business_name.orEmpty()

    override suspend fun fifoInitializedDate(): String? {
        // Returns null when the key is absent. Otherwise it keeps the first ten characters, which
        // is the date part if the value is an ISO-style timestamp.
        val initialized = database.appMetadataQueries.selectByKey("fifo_lots_initialized").executeAsOneOrNull()
        return initialized?.take(10)
    }

    /**
     * One slice of a sale line consumed from one lot, or from no lot, with unrounded cost and
     * revenue.
     */
    private data class Alloc(
        val productId: String,
        val productName: String,
        val sku: String?,
        val consumedAt: String,
        val saleDate: String,
        val lotId: String?,
        val qty: Double,
        val unitCostCents: Long,
        val isEstimated: Boolean,
        val costCents: Double,
        val revenueCents: Double,
        val origin: String,
        val entryDate: String?,
        val lotRemaining: Double?,
    )

    private fun loadAllocations(filters: ProfitReportFilters): List<Alloc> {
        val (from, to) = dateRange(filters)
        val search = filters.search?.takeIf { it.isNotBlank() }
        val rows = queries.selectSaleAllocations(from, to, search).executeAsList()
        return rows.map { row ->
            val netLine = row.line_total_cents - row.line_discount_cents
            // A zero base quantity gives a ratio of 0 and no revenue, which avoids dividing by
            // zero.
            val ratio = if (row.quantity_in_base != 0.0) row.qty_consumed / row.quantity_in_base else 0.0
            // Example: total 1000 minus discount 100, with 1 of 3 base units consumed, gives 900 ×
            // 1/3 = 300.0.
            val revenue = netLine * ratio
            val cost = row.qty_consumed * row.unit_cost_cents
            Alloc(
                productId = row.product_id,
                productName = row.product_name,
                sku = row.sku,
                consumedAt = row.consumed_at,
                saleDate = row.sale_created_at.toLocalDate(),
                lotId = row.lot_id,
                qty = row.qty_consumed,
                unitCostCents = row.unit_cost_cents,
                isEstimated = row.is_estimated == 1L || row.lot_id == null,
                costCents = cost,
                revenueCents = revenue,
                origin = describeOrigin(row.lot_source_type, row.lot_source_ref, row.lot_source_folio, row.lot_id),
                entryDate = row.lot_received_at?.take(10),
                lotRemaining = row.lot_remaining,
            )
        }
    }

    /**
     * Every public report view applies this after loadAllocations.
     */
    private fun filterEstimated(rows: List<Alloc>, filters: ProfitReportFilters) =
        if (filters.excludeEstimated) rows.filter { !it.isEstimated } else rows

    /**
     * These bounds are passed to both the allocation query and the waste query.
     */
    private fun dateRange(filters: ProfitReportFilters): Pair<String, String> =
        DateRanges.toIsoRange(filters.dateFrom, filters.dateTo)

    private fun String.toLocalDate(): String =
        try {
            // The local date depends on the device's default time zone, so a sale near midnight
            // UTC can land on a different day.
            Instant.parse(this).toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        } catch (_: Throwable) {
            // Any parse failure falls back to the first ten characters of the raw string.
            take(10)
        }

    private fun describeOrigin(
        sourceType: String?,
        sourceRef: String?,
        sourceFolio: String?,
        lotId: String?,
    ): String {
        // Lines with no lot get a fixed label without consulting MovementTypeLabels.
        if (lotId == null) {
            return "Estimado"
        }
        return MovementTypeLabels.describe(sourceType, sourceRef, sourceFolio)
    }

    override suspend fun listCategoryRows(filters: ProfitReportFilters): List<GroupProfitRow> =
        buildGroupedReport(filters) { it.category }

    override suspend fun listSupplierRows(filters: ProfitReportFilters): List<GroupProfitRow> =
        buildGroupedReport(filters) { it.supplier }

    /**
     * Builds on listProductRows, so search and excludeEstimated apply here too. Metadata is loaded
     * for all products and matched by product id.
     */
    private suspend fun buildGroupedReport(
    
        filters: ProfitReportFilters,
    
keyOf: (ProductMeta) -> String,
    
): List<GroupProfitRow> {
    
            val meta = queries.profitProductMeta()
                .executeAsList()
                .associateBy { it.product_id }
                .mapValues { ProductMeta(category = it.value.category_name, supplier = it.value.supplier_name) }

     val products = listProductRows(filters)
     val unknown = ProductMeta(category = "(Sin categoría)", supplier = "(Sin proveedor)")

     val grouped = products.groupBy { product ->
                val m = meta[product.productId] ?: unknown
                keyOf(m)
     }

     // Totals add the product rows' already rounded cents, so a group total can differ slightly
     // from rounding the raw allocations once.
     val rows = grouped.map { (key, items) ->
                val revenue = items.sumOf { it.revenueCents }
                val cost = items.sumOf { it.costCents }
                val profit = revenue - cost
                GroupProfitRow(
                    label = key,
                    productCount = items.size,
                    unitsSold = items.sumOf { it.unitsSold },
                    revenueCents = revenue,
                    costCents = cost,
                    profitCents = profit,
                    marginPct = if (revenue > 0) profit.toDouble() / revenue * 100.0 else 0.0,
                )
     }

     // Groups are sorted by profit, highest first, the same order used for product rows.
     return rows.sortedByDescending { it.profitCents }
}

/**
 * Category and supplier names for one product, used only as grouping keys.
 */
private data class ProductMeta(
    val category: String,
    val supplier: String,
)
}
