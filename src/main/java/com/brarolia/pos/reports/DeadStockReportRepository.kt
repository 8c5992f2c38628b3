/*
 * Builds the dead-stock report for an optional category filter and a cutoff date. It reads the
 * total inventory value, then turns each row from selectDeadStock into a DeadStockRow and sorts
 * the rows by immobilized value, highest first. It also loads active categories as filter options.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import kotlinx.datetime.LocalDate
import kotlin.math.roundToLong

class DeadStockReportRepository(
    private val database: EnaroDb
) : ReportLoader {
    override fun query(
        cutoffDate: String,
        todayEpochDay: Long,
        categoryId: String?
    ): DeadStockResult {
        // The query value is rounded to whole cents, so fractional cents never reach the result.
        val totalInventoryValueCents = database.deadStockReportQueries
            .totalInventoryValue(categoryId)
            .executeAsOne()
            .roundToLong()

        // The lot value is rounded to cents and used when positive. Otherwise the value falls back
        // to stock × last cost: a lot value of 0 with a stock of 2.5 and a cost of 400 gives 1000.
        val rows = database.deadStockReportQueries
            .selectDeadStock(categoryId, cutoffDate)
            .executeAsList()
            .map { row ->
                val immobilizedCents = row.lot_value_cents.roundToLong().takeIf { it > 0L }
                    ?: (row.current_stock * row.last_cost_cents).roundToLong()
                // A blank sku or category becomes null. The days since the last sale stay null
                // when there is no sale date.
                DeadStockRow(
                    productId = row.product_id,
                    productName = row.product_name,
                    sku = row.sku.takeIf { it.isNotBlank() },
                    categoryName = row.category_name.takeIf { it.isNotBlank() },
                    currentStock = row.current_stock,
                    baseUnit = row.base_unit,
                    lastCostCents = row.last_cost_cents,
                    immobilizedValueCents = immobilizedCents,
                    lastSaleAt = row.last_sale_at,
                    daysSinceLastSale = row.last_sale_at?.let { daysSinceSaleDate(it, todayEpochDay) },
                    lastMovementAt = row.last_movement_at,
                )
            }
            .sortedWith(DeadStockRowComparator())

        return DeadStockResult(rows = rows, totalInventoryValueCents = totalInventoryValueCents)
    }

    /**
     * Returns each active cached category as an id/name filter option.
     */
    override fun load(): List<FilterOption> = database.cachedCategoryQueries.selectActive()
        .executeAsList()
        .map { FilterOption(id = it.id, name = it.name) }

    /**
     * Keeps only the first ten characters, so any time part is dropped before the ISO date is
     * parsed. Today's epoch day 19030 minus a sale on epoch day 19000 gives 30. A parse failure
     * yields null instead of throwing.
     */
    private fun daysSinceSaleDate(lastSaleAt: String, todayEpochDay: Long): Int? {
        return runCatching {
            val saleEpochDay = LocalDate.parse(lastSaleAt.take(10)).toEpochDays()
            (todayEpochDay - saleEpochDay).toInt()
        }.getOrNull()
    }
}
