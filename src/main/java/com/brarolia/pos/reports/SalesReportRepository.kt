/*
 * Answers sales report requests by reading the local database through the generated
 * salesReportQueries. Each data method turns the filters' dates into a (from, to) pair with
 * DateRanges.dateRange, then passes the optional register, user and category ids to one or more
 * queries. Rows are mapped into DTOs: null sums become 0, a null product name becomes an empty
 * string, and a blank category becomes null. Product and category reports run an extra total query
 * so percentOf can compute each row's share. The only state held is the database handle.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.PaymentTotalsByRegister
import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.shared.api.dto.SalesByCategoryRowDto
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto
import com.brarolia.pos.shared.api.dto.SalesKpisDto
import com.brarolia.pos.shared.api.dto.SalesTrendRowDto
import kotlin.math.roundToLong

/**
 * Implementación de [SalesReportService] sobre la base de datos local (SQLDelight).
 * Solo hace lecturas.
 */
class SalesReportRepository(private val database: EnaroDb) : SalesReportService {

    /**
     * This is a getter with no backing field, so every use reads database.salesReportQueries
     * again.
     */
    private val salesReportQueries get() = database.salesReportQueries

    /**
     * Not suspend, unlike the other data methods. The refunds query gets no category id, so the
     * category filter does not change refundsCents. The top product is the first row of
     * salesByProduct with limit 1. The top category is the first row of the full salesByCategory
     * list, and it is null when there are no rows.
     */
    override fun getKpis(filters: SalesReportFilters): SalesKpisDto {
        val (from, to) = filters.dateRange()

        val totals = salesReportQueries.salesTotals(from, to, filters.registerId, filters.userId, filters.categoryId).executeAsOne()
        val totalCents = totals.total_cents
        val saleCount = totals.sales_count.toInt()
        val refundsCents = salesReportQueries.salesRefundsTotal(from, to, filters.registerId, filters.userId).executeAsOne()

        val topProduct = salesReportQueries
            .salesByProduct(from, to, filters.registerId, filters.userId, filters.categoryId, limit = 1L, offset = 0L)
            .executeAsOneOrNull()?.product_name

        val topCategory = salesReportQueries
            .salesByCategory(from, to, filters.registerId, filters.userId, filters.categoryId)
            .executeAsList()
            .firstOrNull()?.category_name

        // The average ticket uses integer division. For example, 1000 cents over 3 sales gives
        // 333, dropping the remainder, and 0 sales gives 0 instead of dividing by zero.
        return SalesKpisDto(
            totalCents = totalCents,
            saleCount = saleCount,
            averageTicketCents = if (saleCount > 0) totalCents / saleCount else 0L,
            refundsCents = refundsCents,
            topProductName = topProduct,
            topCategoryName = topCategory,
            dateFrom = filters.dateFrom,
            dateTo = filters.dateTo,
        )
    }

    override suspend fun getSalesByProduct(
        filters: SalesReportFilters,
        limit: Int,
        offset: Int,
    ): List<SalesByProductRowDto> {
        val (from, to) = filters.dateRange()
        // Se necesita el total del período completo para calcular el % de participación
        // de cada producto (no solo el de la página actual), por eso se consulta aparte.
        val periodTotal = salesReportQueries
            .salesTotals(from, to, filters.registerId, filters.userId, filters.categoryId)
            .executeAsOne().total_cents

        // Each row's percentage uses the total for the whole period, so one page's percentages can
        // add up to less than 100.
        return salesReportQueries
            .salesByProduct(from, to, filters.registerId, filters.userId, filters.categoryId, limit.toLong(), offset.toLong())
            .executeAsList()
            .map { row ->
                val totalCents = row.total_cents ?: 0L
                SalesByProductRowDto(
                    productId = row.product_id,
                    productName = row.product_name ?: "",
                    sku = row.sku,
                    categoryName = row.category_name.takeIf { it.isNotBlank() },
                    unitsSold = row.units_sold ?: 0.0,
                    totalCents = totalCents,
                    avgUnitPriceCents = row.avg_price_cents ?: 0L,
                    percentage = totalCents.percentOf(periodTotal),
                )
            }
    }

    /**
     * topProductForUser takes row.user_id rather than filters.userId, so each row gets its own
     * cashier's top product. The result is null when that query finds nothing.
     */
    override suspend fun getSalesByUser(filters: SalesReportFilters): List<SalesByUserRowDto> {
        val (from, to) = filters.dateRange()
        // Una fila por usuario más su producto estrella (una segunda query por usuario).
        return salesReportQueries.salesByUser(from, to, filters.registerId, filters.userId, filters.categoryId)
            .executeAsList()
            .map { row ->
                val saleCount = row.sales_count.toInt()
                SalesByUserRowDto(
                    userId = row.user_id,
                    userName = row.user_name,
                    salesCount = saleCount,
                    totalCents = row.total_cents,
                    avgTicketCents = if (saleCount > 0) row.total_cents / saleCount else 0L,
                    topProduct = salesReportQueries
                        .topProductForUser(row.user_id, from, to, filters.registerId, filters.categoryId)
                        .executeAsOneOrNull(),
                )
            }
    }

    /**
     * Only the date range and userId reach these queries, so the register and category filters
     * have no effect here. Payment rows are loaded once and matched to each register in memory by
     * totalFor.
     */
    override suspend fun getSalesByRegister(filters: SalesReportFilters): List<SalesByRegisterRowDto> {
        val (from, to) = filters.dateRange()
        val paymentRows = salesReportQueries.paymentTotalsByRegister(from, to, filters.userId).executeAsList()
        return salesReportQueries.salesByRegister(from, to, filters.userId)
            .executeAsList()
            .map { row ->
                SalesByRegisterRowDto(
                    registerId = row.register_id,
                    branchId = row.branch_id,
                    salesCount = row.sales_count.toInt(),
                    totalCents = row.total_cents,
                    cashTotalCents = paymentRows.totalFor(row.register_id, "CASH"),
                    cardTotalCents = paymentRows.totalFor(row.register_id, "CARD"),
                    transferTotalCents = paymentRows.totalFor(row.register_id, "TRANSFER"),
                )
            }
    }

    /**
     * The period total is queried with a null category. The shares are therefore taken against all
     * categories: a selected category of 2000 cents out of 8000 shows 25.0.
     */
    override suspend fun getSalesByCategory(filters: SalesReportFilters): List<SalesByCategoryRowDto> {
        val (from, to) = filters.dateRange()
        val periodTotal = salesReportQueries
            .salesTotals(from, to, filters.registerId, filters.userId, null)
            .executeAsOne().total_cents

        return salesReportQueries
            .salesByCategory(from, to, filters.registerId, filters.userId, filters.categoryId)
            .executeAsList()
            .map { row ->
                val totalCents = row.total_cents ?: 0L
                SalesByCategoryRowDto(
                    categoryId = row.category_id.takeIf { it.isNotBlank() },
                    categoryName = row.category_name,
                    productCount = row.product_count.toInt(),
                    unitsSold = row.units_sold ?: 0.0,
                    totalCents = totalCents,
                    percentage = totalCents.percentOf(periodTotal),
                )
            }
    }

    override suspend fun getSalesTrend(filters: SalesReportFilters, period: SalesTrendPeriod): List<SalesTrendRowDto> {
        val (from, to) = filters.dateRange()
        // These are row caps passed to the trend queries: 31 for daily, 12 for weekly or monthly.
        // The category filter is never sent to the trend queries.
        val limit = when (period) {
            SalesTrendPeriod.DAILY -> 31L
            SalesTrendPeriod.WEEKLY -> 12L
            SalesTrendPeriod.MONTHLY -> 12L
        }

        // Las tres queries de tendencia se normalizan a (período, ventas, total).
        val rows = when (period) {
            SalesTrendPeriod.DAILY -> salesReportQueries
                .salesTrendDaily(from, to, filters.registerId, filters.userId, limit)
                .executeAsList()
                .map { Triple(it.period, it.sales_count, it.total_cents) }

            SalesTrendPeriod.WEEKLY -> salesReportQueries
                .salesTrendWeekly(from, to, filters.registerId, filters.userId, limit)
                .executeAsList()
                .map { Triple(it.period, it.sales_count, it.total_cents) }

            SalesTrendPeriod.MONTHLY -> salesReportQueries
                .salesTrendMonthly(from, to, filters.registerId, filters.userId, limit)
                .executeAsList()
                .map { Triple(it.period, it.sales_count, it.total_cents) }
        }

        return rows.map { (label, saleCount, totalCents) ->
            val count = saleCount.toInt()
            SalesTrendRowDto(
                period = label,
                salesCount = count,
                totalCents = totalCents,
                avgTicketCents = if (count > 0) totalCents / count else 0L,
            )
        }
    }

    /**
     * Only the date range is used, so the register, user and category filters do not affect these
     * totals.
     */
    override suspend fun getPaymentTotalsByMethod(filters: SalesReportFilters): List<PaymentMethodTotal> {
        val (from, to) = filters.dateRange()
        return salesReportQueries.paymentTotalsByMethodInRange(from, to)
            .executeAsList()
            .map { PaymentMethodTotal(method = it.method, totalCents = it.total_cents) }
    }

    override suspend fun getCachedCategories(): List<FilterOption> = database.cachedCategoryQueries
        .selectActive()
        .executeAsList()
        .map { FilterOption(id = it.id, name = it.name) }

    /**
     * Register ids are used both as the option id and as its display name.
     */
    override suspend fun getRegisters(): List<FilterOption> =
        salesReportQueries.distinctRegisters().executeAsList().map { FilterOption(id = it, name = it) }

    override suspend fun getActiveUsers(): List<FilterOption> =
        salesReportQueries.activeUsers().executeAsList().map { FilterOption(id = it.id, name = it.name) }

    private fun SalesReportFilters.dateRange(): Pair<String, String> = DateRanges.dateRange(dateFrom, dateTo)

    // Porcentaje redondeado a 1 decimal; 0 si el total no es positivo.
    private fun Long.percentOf(total: Long): Double {
        if (total <= 0L) return 0.0
        // Multiplying by 1000, rounding, then dividing by 10 keeps one decimal. For example, 1234
        // of 5000 gives 0.2468 × 1000 = 246.8, which rounds to 247 and becomes 24.7.
        return ((this.toDouble() / total) * 1000.0).roundToLong() / 10.0
    }

    /**
     * This takes the first row matching both the register and the method. It returns 0 when that
     * register has no payments with that method.
     */
    private fun List<PaymentTotalsByRegister>.totalFor(registerId: String, method: String): Long =
        firstOrNull { it.register_id == registerId && it.method == method }?.total_cents ?: 0L
}
