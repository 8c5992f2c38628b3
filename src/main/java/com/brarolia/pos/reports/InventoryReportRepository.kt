/*
 * Serves the inventory reports by running queries on the local database and turning each result
 * row into a shared report DTO. Blank category or search filters are sent to the queries as null,
 * so a blank filter and no filter give the same rows. Stock rows get a status worked out from
 * their balance and minimum and are sorted by status rank, then by name. Valuation rows use lot
 * totals when there is lot quantity and fall back to the last cost otherwise, with the largest
 * value first.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto
import com.brarolia.pos.shared.api.dto.StockStatusRowDto
import kotlin.math.roundToLong

/**
 * Queries for the three inventory reports (current stock, movements, valuation)
 * and for the category filter.
 */
class InventoryReportRepository(private val database: EnaroDb) : InventoryReportSource {

    override suspend fun stockStatusRows(categoryId: String?, search: String?): List<StockStatusRowDto> =
        database.inventoryReportQueries
            .selectStockStatus(categoryId?.takeIf(String::isNotBlank), search?.takeIf(String::isNotBlank))
            .executeAsList()
            .map {
                val available = it.current_stock
                val minimum = it.minimum_stock
                // Zero or negative stock is CRITICAL only when a minimum is set; positive stock is
                // LOW only with a minimum. For example, stock 0 with minimum 5 gives CRITICAL,
                // stock 0 with no minimum gives OUT, stock 3 with minimum 5 gives LOW, and any
                // positive stock with no minimum gives OK.
                val status = when {
                    available <= 0.0 && minimum > 0.0 -> "CRITICAL"
                    available <= 0.0 -> "OUT"
                    minimum > 0.0 && available <= minimum -> "LOW"
                    else -> "OK"
                }
                StockStatusRowDto(
                    productId = it.product_id,
                    productName = it.product_name,
                    sku = it.sku,
                    categoryName = it.category_name?.takeIf(String::isNotBlank),
                    baseUnit = it.base_unit,
                    currentStock = available,
                    minimumStock = minimum.takeIf { level -> level > 0.0 },
                    status = status,
                    lastMovementAt = it.last_movement_at,
                    lastMovementType = it.last_movement_type,
                )
            }
            .sortedWith(
                // Critical first, then low, out and ok; by product name within each status.
                compareBy<StockStatusRowDto> {
                    // LOW ranks ahead of OUT. Any status outside the map gets rank 9 and sorts
                    // after OK.
                    mapOf("CRITICAL" to 0, "LOW" to 1, "OUT" to 2, "OK" to 3)[it.status] ?: 9
                }.thenBy { it.productName },
            )

    override suspend fun movementSummaries(dateFrom: String, dateTo: String): List<InventoryMovementSummaryRowDto> {
        // The query uses the pair returned by DateRanges.dateRange, while each row keeps the
        // caller's own date strings.
        val (fromStart, toEnd) = DateRanges.dateRange(dateFrom, dateTo)
        return database.inventoryReportQueries.selectMovementSummary(fromStart, toEnd)
            .executeAsList()
            .map {
                InventoryMovementSummaryRowDto(
                    movementType = it.movement_type,
                    direction = it.direction,
                    totalMovements = it.total_movements.toInt(),
                    totalQuantity = it.total_quantity,
                    dateFrom = dateFrom,
                    dateTo = dateTo,
                )
            }
    }

    override suspend fun lotValuations(categoryId: String?): List<InventoryValuationRowDto> =
        database.inventoryReportQueries.selectLotValuation(categoryId?.takeIf(String::isNotBlank))
            .executeAsList()
            .map {
                // Without lots, the stock is valued at its last cost and marked as estimated.
                val valued = it.lot_qty > 0.0
                // With lots, the unit cost is the average, so a valuation of 1000.0 over 4.0 units
                // gives 250. Without lots, 2.5 units at a last cost of 400 give a value of 1000,
                // marked as estimated.
                InventoryValuationRowDto(
                    productId = it.product_id,
                    productName = it.product_name,
                    sku = it.sku,
                    categoryName = it.category_name?.takeIf(String::isNotBlank),
                    currentStock = it.current_stock,
                    baseUnit = it.base_unit,
                    lastCostCents = if (valued) (it.valuation_cents / it.lot_qty).roundToLong() else it.last_cost_cents,
                    valuationCents = if (valued) it.valuation_cents.roundToLong() else (it.current_stock * it.last_cost_cents).roundToLong(),
                    estimated = if (valued) it.any_estimated == 1L else true,
                )
            }
            .sortedWith(compareByDescending { it.valuationCents })

    override suspend fun activeCategories(): List<FilterOption> =
        database.cachedCategoryQueries.selectActive().executeAsList()
            .map { FilterOption(it.id, it.name) }
}
