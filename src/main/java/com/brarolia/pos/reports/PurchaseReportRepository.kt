/*
 * Builds purchase and inventory reports from the local database: a KPI summary, a paged
 * per-product purchase list, a purchases-versus-sales comparison, inventory turnover and low-stock
 * reorder suggestions, plus supplier and category options for filters. Each report runs its own
 * queries, turns summed quantities into maps keyed by product id, then walks the whole product
 * stock list, filtered by category in memory, to derive one row per product. The date-range and
 * day-count helpers are shared, so daily sales rates use the same day count in every report. The
 * KPI method reuses the turnover report to get its average rate.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.PurchaseReportQueries
import com.brarolia.pos.db.SelectProductStock
import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto
import com.brarolia.pos.shared.api.dto.PurchaseKpisDto
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto
import com.brarolia.pos.shared.api.dto.ShortageRowDto
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsLast
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * Holds only the database handle, so every call reads current data and nothing is cached between
 * calls.
 */
class PurchaseReportRepository(
    private val database: EnaroDb,
) : PurchaseReportSource {

    /**
     * Looked up from the database on each access rather than stored.
     */
    private val queries: PurchaseReportQueries
        get() = database.purchaseReportQueries

    override suspend fun getKpis(filters: PurchaseReportFilters): PurchaseKpisDto {
        val totals = queries.kpiTotals(
            dateFrom = filters.dateFrom,
            dateTo = filters.dateTo,
            supplierId = filters.supplierId,
            categoryId = filters.categoryId,
        ).executeAsOne()

        // Comes from its own query, filtered only by category, so dates and supplier do not affect
        // this count.
        val shortageCount = queries.kpiShortageCount(filters.categoryId).executeAsOne().toInt()
        // Reuses the turnover report with the same filters. Its rows ignore the supplier filter,
        // so the average does too.
        val turnoverRows = sumCostCents(filters)
        // Average turnover over products that both held stock and sold, rounded to one decimal
        val avgTurnover = turnoverRows
            .filter { it.avgStock > 0 && it.unitsSold > 0 }
            .map { it.turnoverRate }
            .let { rates -> if (rates.isEmpty()) 0.0 else rates.average() }
            .let { (it * 10).roundToLong() / 10.0 }

        return PurchaseKpisDto(
            totalCostCents = totals.total_cost_cents,
            totalUnits = totals.total_units,
            avgTurnoverRate = avgTurnover,
            shortageCount = shortageCount,
            dateFrom = filters.dateFrom,
            dateTo = filters.dateTo,
        )
    }

    /**
     * Paging is done by the query through limit and offset. Null totals become zero, a null name
     * becomes empty, and a blank category name becomes null.
     */
    override suspend fun listPurchases(
        filters: PurchaseReportFilters,
        pageSize: Int,
        offset: Int,
    ): List<PurchaseSummaryRowDto> = queries.selectPurchaseSummary(
        dateFrom = filters.dateFrom,
        dateTo = filters.dateTo,
        supplierId = filters.supplierId,
        categoryId = filters.categoryId,
        limit = pageSize.toLong(),
        offset = offset.toLong(),
    ).executeAsList().map { row ->
        PurchaseSummaryRowDto(
            productId = row.product_id,
            productName = row.product_name ?: "",
            sku = row.sku,
            categoryName = row.category_name.takeIf { it.isNotBlank() },
            supplierName = row.supplier_name,
            totalQuantityPurchased = row.total_qty ?: 0.0,
            totalCostCents = row.total_cost_cents ?: 0L,
            avgUnitCostCents = row.avg_cost_cents ?: 0L,
            lastPurchaseDate = row.last_purchase_date,
        )
    }

    override suspend fun countPurchases(filters: PurchaseReportFilters): List<PurchaseVsSalesRowDto> {
        // Purchases are filtered by the raw filter dates and the supplier. Sales use the resolved
        // ISO range and ignore the supplier.
        val purchasedMap = queries.sumPurchasedByProduct(
            dateFrom = filters.dateFrom,
            dateTo = filters.dateTo,
            supplierId = filters.supplierId,
        ).executeAsList().associate { it.product_id to (it.qty ?: 0.0) }

        val (rangeFrom, rangeTo) = resolveDateRange(filters)
        val soldMap = queries.sumSoldByProduct(dateFrom = rangeFrom, dateTo = rangeTo)
            .executeAsList()
            .associate { it.product_id to (it.qty ?: 0.0) }

        // Only products with some purchase or sale in range are kept. Rows sort by status rank,
        // then by difference ascending, so the largest deficits come first within each status.
        return filterStockByCategory(filters.categoryId).mapNotNull { stock ->
            val purchased = purchasedMap[stock.product_id] ?: 0.0
            val sold = soldMap[stock.product_id] ?: 0.0
            if (purchased <= 0.0 && sold <= 0.0) {
                return@mapNotNull null
            }

            val difference = purchased - sold
            // A difference within 10% of sales counts as balanced
            val status = when {
                // Stock checks win over the quantity comparison: an empty product, or one at or
                // under a positive minimum, is critical even when purchases match sales.
                stock.current_stock <= 0.0 || (stock.minimum_stock > 0 && stock.current_stock <= stock.minimum_stock) ->
                    "CRITICAL"

                // Example: 100 sold and 105 bought gives a difference of 5, within 10, so
                // BALANCED. With 120 bought the difference is 20, so SURPLUS.
                sold > 0 && abs(difference) <= sold * 0.1 -> "BALANCED"
                difference > 0 -> "SURPLUS"
                difference < 0 -> "DEFICIT"
                else -> "BALANCED"
            }

            PurchaseVsSalesRowDto(
                productId = stock.product_id,
                productName = stock.product_name,
                sku = stock.sku,
                purchasedQuantity = purchased,
                soldQuantity = sold,
                difference = difference,
                currentStock = stock.current_stock,
                minimumStock = stock.minimum_stock.takeIf { it > 0 },
                status = status,
            )
        }.sortedWith(compareBy<PurchaseVsSalesRowDto>({ statusRank(it) }, { differenceKey(it) }))
    }

    /**
     * Returns inventory turnover rows and ignores the supplier filter.
     */
    override suspend fun sumCostCents(filters: PurchaseReportFilters): List<InventoryTurnoverRowDto> {
        val (rangeFrom, rangeTo) = resolveDateRange(filters)
        val soldMap = queries.sumSoldByProduct(dateFrom = rangeFrom, dateTo = rangeTo)
            .executeAsList()
            .associate { it.product_id to (it.qty ?: 0.0) }

        val movementMap = queries.sumMovementNetByProduct(rangeFrom, rangeTo)
            .executeAsList()
            .associate { it.product_id to it.net }

        val days = countDaysInRange(filters)

        // Products with no sales and no stock are dropped. Rows sort by days of supply ascending,
        // with products that had no sales (null) last.
        return filterStockByCategory(filters.categoryId).mapNotNull { stock ->
            val sold = soldMap[stock.product_id] ?: 0.0
            val current = stock.current_stock
            if (sold <= 0.0 && current <= 0.0) return@mapNotNull null

            // Stock at the start of the range is estimated by undoing the net movement
            val netMove = movementMap[stock.product_id] ?: 0.0
            // Clamped at zero when the net movement in the range exceeds the current stock.
            val priorStock = max(current - netMove, 0.0)
            val avgStock = (current + priorStock) / 2.0
            // Example: current 40 and net movement 20 give a prior stock of 20 and an average of
            // 30. With 90 sold the turnover is 3.0. Sales with no average stock give infinity,
            // which the KPI average leaves out.
            val turnover = if (avgStock > 0) sold / avgStock else if (sold > 0) Double.POSITIVE_INFINITY else 0.0
            val dailyUse = sold / days
            // Continuing the example over 30 days: daily use is 3, so 40 in stock lasts about 13.3
            // days.
            val daysOfSupply = if (sold > 0) current / dailyUse else null

            InventoryTurnoverRowDto(
                productId = stock.product_id,
                productName = stock.product_name,
                sku = stock.sku,
                avgStock = avgStock,
                unitsSold = sold,
                turnoverRate = turnover,
                daysOfSupply = daysOfSupply,
            )
        }.sortedWith(compareBy<InventoryTurnoverRowDto, Double?>(nullsLast(naturalOrder<Double>())) { it.daysOfSupply })
    }

    /**
     * Returns reorder suggestions for low-stock products, soonest stockout first, with products
     * that had no sales last.
     */
    override suspend fun groupByCategory(filters: PurchaseReportFilters): List<ShortageRowDto> {
        val (rangeFrom, rangeTo) = resolveDateRange(filters)
        val soldMap = queries.sumSoldByProduct(dateFrom = rangeFrom, dateTo = rangeTo)
            .executeAsList()
            .associate { it.product_id to (it.qty ?: 0.0) }

        // The last purchase is read for every product, regardless of the date or supplier filters.
        val lastPurchaseMap = queries.lastPurchaseByProduct().executeAsList()
            .associateBy { it.product_id }

        val days = countDaysInRange(filters)

        return filterStockByCategory(filters.categoryId).mapNotNull { stock ->
            val current = stock.current_stock
            val sold = soldMap[stock.product_id] ?: 0.0
            val dailyUse = sold / days
            // Null when nothing sold, so such a product is flagged only through its minimum.
            val daysUntilStockout = if (dailyUse > 0) current / dailyUse else null
            // Low when at or below minimum, or running out within two weeks
            val isLow = (stock.minimum_stock > 0 && current <= stock.minimum_stock) ||
                (daysUntilStockout != null && daysUntilStockout <= 14)
            if (!isLow) return@mapNotNull null

            // Reorder up to twice the minimum or 30 days of sales, whichever is larger
            val target = max(stock.minimum_stock * 2.0, dailyUse * 30.0)
            // Example: minimum 10, stock 8, 60 sold over 30 days. Daily use is 2 and stockout
            // comes in 4 days. The target is max(20, 60) = 60, so the suggested order is 52.
            val reorderQty = target - current
            // A product already at or above the target is left out even when it counts as low.
            if (reorderQty <= 0) return@mapNotNull null

            val lastPurchase = lastPurchaseMap[stock.product_id]

            ShortageRowDto(
                productId = stock.product_id,
                productName = stock.product_name,
                sku = stock.sku,
                currentStock = current,
                minimumStock = stock.minimum_stock.takeIf { it > 0 },
                avgDailySales = dailyUse,
                daysUntilStockout = daysUntilStockout,
                suggestedOrderQuantity = reorderQty,
                lastPurchaseDate = lastPurchase?.last_date,
                supplierName = lastPurchase?.supplier_name,
            )
        }.sortedWith(compareBy<ShortageRowDto, Double?>(nullsLast(naturalOrder<Double>())) { it.daysUntilStockout })
    }

    override suspend fun listSuppliers(): List<FilterOption> =
        database.supplierQueries.selectActive().executeAsList().map { supplier ->
            FilterOption(id = supplier.id, name = supplier.name)
        }

    override suspend fun listCategories(): List<FilterOption> =
        database.cachedCategoryQueries.selectActive().executeAsList().map { category ->
            FilterOption(id = category.id, name = category.name)
        }

    /**
     * Loads every product's stock, then filters by category in memory. A null or blank category
     * keeps all products.
     */
    private fun filterStockByCategory(categoryId: String?): List<SelectProductStock> =
        queries.selectProductStock().executeAsList().filter { product ->
            categoryId.isNullOrBlank() || product.category_id == categoryId
        }

    private fun resolveDateRange(filters: PurchaseReportFilters): Pair<String, String> =
        DateRanges.toIsoRange(filters.dateFrom, filters.dateTo)

    /**
     * Counts both ends of the range, so an end date ten days after the start gives 11. An end
     * before the start, or a date that cannot be parsed, gives 1, which also keeps the daily-use
     * divisions off zero.
     */
    private fun countDaysInRange(filters: PurchaseReportFilters): Int {
        val start = runCatching { LocalDate.parse(filters.dateFrom) }.getOrElse { return 1 }
        val end = runCatching { LocalDate.parse(filters.dateTo) }.getOrElse { return 1 }
        return (start.daysUntil(end) + 1).coerceAtLeast(1)
    }

    /**
     * Lower ranks sort first. Any unrecognised status gets 9 and goes last.
     */
    private fun statusRank(dto: PurchaseVsSalesRowDto): Int = when (dto.status) {
        "CRITICAL" -> 0
        "DEFICIT" -> 1
        "BALANCED" -> 2
        "SURPLUS" -> 3
        else -> 9
    }

    private fun differenceKey(dto: PurchaseVsSalesRowDto): Double = dto.difference
}
