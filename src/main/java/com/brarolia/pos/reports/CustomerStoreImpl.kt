/*
 * Builds a reorder report from per-product sales and stock rows. Units sold over a day window and
 * a lead time give a reorder point and a rounded-up suggested quantity. Products needing none are
 * dropped, and the rest are sorted by stock relative to reorder point. Active cached categories
 * are exposed as filter options.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import kotlin.math.ceil
import kotlin.math.roundToLong

internal class CustomerStoreImpl(
    private val db: EnaroDb,
) : ReorderQueries {

    override fun reorderQuery(
        sinceDateIso: String,
        params: ReorderParams,
        categoryId: String?,
    ): ReorderResult {
        // Clamping days to at least one keeps the demand division finite, and clamping lead time
        // stops a negative value from shrinking the reorder point.
        val days = params.days.coerceAtLeast(1)
        val lead = params.leadTimeDays.coerceAtLeast(0)
        val raw = db.reorderReportQueries
            .selectReorder(sinceDateIso, categoryId)
            .executeAsList()
        // This counts every raw row, so a product sitting exactly at its minimum with no demand is
        // counted here but left out of rows.
        val belowMin = raw.count { it.minimum_stock > 0 && it.current_stock <= it.minimum_stock }
        val rows = raw.mapNotNull { r ->
            val dailyDemand = r.units_sold / days
            // 安全庫存取前置期需求的一半
            val safety = dailyDemand * lead / 2.0
            // Example: 30 units over 30 days gives demand 1.0. A lead time of 4 gives 4 plus 2
            // safety, or 6, which beats a minimum of 5. Stock of 3.5 then suggests ceil(2.5) = 3.
            val reorderPoint = maxOf(dailyDemand * lead + safety, r.minimum_stock)
            val qty = ceil((reorderPoint - r.current_stock).coerceAtLeast(0.0))
            if (qty <= 0) return@mapNotNull null
            ReorderRow(
                productId = r.product_id,
                productName = r.product_name,
                sku = r.sku?.takeIf { it.isNotBlank() },
                baseUnit = r.base_unit,
                supplierName = r.supplier_name?.takeIf { it.isNotBlank() },
                currentStock = r.current_stock,
                minimumStock = r.minimum_stock,
                dailyDemand = dailyDemand,
                reorderPoint = reorderPoint,
                suggestedQty = qty,
                estimatedCostCents = (qty * r.last_cost_cents).roundToLong(),
                belowMinimum = r.minimum_stock > 0 && r.current_stock <= r.minimum_stock,
            )
        }.sortedWith(ReorderComparator())
        return ReorderResult(
            rows = rows,
            toReorderCount = rows.size,
            estimatedCostCents = rows.sumOf { it.estimatedCostCents },
            belowMinimumCount = belowMin,
        )
    }

    override fun listReorderProducts(): List<FilterOption> =
        db.cachedCategoryQueries.selectActive()
            .executeAsList()
            .map { FilterOption(it.id, it.name) }

    /** 依 currentStock / reorderPoint 升冪排序；reorderPoint <= 0 者排最後。 */
    private class ReorderComparator() : Comparator<ReorderRow> {
        override fun compare(a: ReorderRow, b: ReorderRow): Int {
            fun ratio(p: ReorderRow) =
                if (p.reorderPoint > 0) p.currentStock / p.reorderPoint else Double.MAX_VALUE
            // A ratio of 0.5 sorts before 0.9, and MAX_VALUE puts rows with a zero reorder point
            // last.
            return ratio(a).compareTo(ratio(b))
        }
    }
}
