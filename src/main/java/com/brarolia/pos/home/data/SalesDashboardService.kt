/*
 * Builds the home dashboard snapshot for the signed-in tenant and store. loadDashboard computes
 * date strings for today, the same weekday last week, two adjacent seven-day windows,
 * month-to-date and the previous month, and asks OperationsKpiSource for each range in turn. It
 * turns those KPIs into hero and delta figures, then awaits the profit, low-stock, last-close,
 * top-product and payment-mix loaders one at a time. The companion holds the percent-change and
 * date-step helpers and the payment constants shared by these loaders.
 */
package com.brarolia.pos.home.data

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.dashboard.HeroToday
import com.brarolia.pos.dashboard.InventoryAlert
import com.brarolia.pos.dashboard.LastCloseDiff
import com.brarolia.pos.dashboard.MetricDelta
import com.brarolia.pos.dashboard.PaymentBreakdown
import com.brarolia.pos.dashboard.PaymentRow
import com.brarolia.pos.dashboard.Period
import com.brarolia.pos.dashboard.ProfitEstimate
import com.brarolia.pos.dashboard.TopProduct
import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.inventory2.SeverityLevels
import com.brarolia.pos.reports.OperationsKpiSource
import com.brarolia.pos.reports.ProfitReportFilters
import com.brarolia.pos.reports.ProfitReportSource
import com.brarolia.pos.reports.SalesReportFilters
import com.brarolia.pos.reports.SalesReportService
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.CashCloseRepository
import kotlinx.datetime.LocalDate
import kotlin.math.roundToLong

/**
 * The [HomeDataSource] that assembles the home dashboard. Hero and comparisons come
 * from the operations KPIs; profit, inventory, last close, top products and the
 * payment mix are then loaded one after another.
 */
class SalesDashboardService(
    private val salesKpis: OperationsKpiSource,
    private val salesApi: SalesReportService,
    private val profitApi: ProfitReportSource,
    private val stockRepository: InventoryApi,
    private val cashRegisterRepository: CashCloseRepository,
    private val sessionSource: LoginViewModel,
    private val entitlements: LicenseProvider,
    private val storeIdProvider: DeviceCode,
) : HomeDataSource {

    override suspend fun loadDashboard(period: Period): HomeDashboardData {
        // Any non-authenticated state yields null, so names become empty and the empty tenantId
        // makes countLowStock return null.
        val authed = sessionSource.stateFlow.value as? AuthState.Authenticated
        val tenantId = authed?.tenantId.orEmpty()
        val storeId = storeIdProvider.code
        val today = DateRanges.today()
        val todayIso = today.toString()
        // This is one day, the same weekday a week back, not a range start.
        val sevenDaysAgo = minusDays(today, 7).toString()
        val monthStart = LocalDate(today.year, today.monthNumber, 1).toString()
        // Picks the previous calendar month, so in January (month 1) it asks for month 12 of the
        // year before.
        val (lastMonthFrom, lastMonthTo) = DateRanges.monthRange(
            if (today.monthNumber == 1) today.year - 1 else today.year,
            if (today.monthNumber == 1) 12 else today.monthNumber - 1,
        )

        // The six KPI calls run one after another because each is awaited before the next starts.
        val todayKpis = salesKpis.operationalKpis(todayIso, todayIso)
        // from and to are both sevenDaysAgo, so the hero baseline is that single day's sales.
        val sevenDayKpis = salesKpis.operationalKpis(sevenDaysAgo, sevenDaysAgo)
        // today minus 6 through today is seven inclusive days; the prior window, today minus 13
        // through today minus 7, is the seven days before it.
        val weekWindowKpis = salesKpis.operationalKpis(minusDays(today, 6).toString(), todayIso)
        val priorWeekWindowKpis = salesKpis.operationalKpis(
            minusDays(today, 13).toString(), sevenDaysAgo,
        )
        // Month-to-date is compared against whatever range DateRanges.monthRange returns for the
        // previous month.
        val monthKpis = salesKpis.operationalKpis(monthStart, todayIso)
        val lastMonthKpis = salesKpis.operationalKpis(lastMonthFrom, lastMonthTo)

        // With 12000 cents today and 10000 a week ago, deltaPct is 20.0; a zero baseline gives
        // null.
        val hero = HeroToday(
            salesCents = todayKpis.salesTotalCents,
            ticketCount = todayKpis.saleCount,
            deltaPct = pctChange(todayKpis.salesTotalCents, sevenDayKpis.salesTotalCents),
        )
        val month = MetricDelta(
            valueCents = monthKpis.salesTotalCents,
            deltaPct = pctChange(monthKpis.salesTotalCents, lastMonthKpis.salesTotalCents),
            baselineLabel = "mes anterior",
        )
        val ticket = MetricDelta(
            valueCents = weekWindowKpis.avgTicketCents,
            deltaPct = pctChange(weekWindowKpis.avgTicketCents, priorWeekWindowKpis.avgTicketCents),
            baselineLabel = "semana pasada",
        )

        // Arguments are evaluated in order, so the profit, stock, close, product and payment loads
        // are awaited sequentially. A register id of "caja-3" is labeled "Caja 3"; an id without
        // that prefix is shown unchanged.
        return HomeDashboardData(
            businessName = authed?.businessName.orEmpty(),
            userName = authed?.user?.name.orEmpty(),
            todayIso = todayIso,
            hero = hero,
            monthSales = month,
            avgTicket = ticket,
            profit = loadProfitSummary(todayIso),
            inventoryAlert = countLowStock(tenantId),
            lastClose = cashRegisterRepository.findRegisterClose(tenantId, storeId)?.let { close ->
                LastCloseDiff(
                    registerLabel = close.registerId.substringAfter("caja-", close.registerId)
                        .let { if (it == close.registerId) close.registerId else "Caja $it" },
                    closedAtIso = close.closedAt,
                    diffCents = close.cashDifferenceCents,
                )
            },
            // Day = today; Week = last 7 days; Month = this month, each ending today.
            topProducts = loadTopProducts(period, today),
            payments = loadPaymentMix(todayIso),
        )
    }

    /** Loads the top products for [period], ending today. */
    override suspend fun loadTopProductsForPeriod(period: Period): List<TopProduct> =
        loadTopProducts(period, DateRanges.today())

    /** Top products for [period], ending at [today]. */
    private suspend fun loadTopProducts(period: Period, today: LocalDate): List<TopProduct> {
        // The WEEK start matches the seven-day window used for the average ticket.
        val from = when (period) {
            Period.DAY -> today
            Period.WEEK -> minusDays(today, 6)
            Period.MONTH -> LocalDate(today.year, today.monthNumber, 1)
        }
        // Only the first 50 rows are fetched, in the order the report service returns them.
        return salesApi.getSalesByProduct(
            SalesReportFilters(dateFrom = from.toString(), dateTo = today.toString()),
            limit = 50,
            offset = 0,
        ).map { TopProduct(it.productName, it.unitsSold, it.totalCents) }
    }

    /** Profit for [today], gated by Feature.PROFIT_REPORT; a locked placeholder without it. */
    private suspend fun loadProfitSummary(today: String): ProfitEstimate =
        if (entitlements.hasFeature(Feature.PROFIT_REPORT)) {
            // The profit summary covers today alone, whatever period is selected.
            val summary = profitApi.summarize(ProfitReportFilters(dateFrom = today, dateTo = today))
            ProfitEstimate(summary.grossProfitCents, summary.marginPct, locked = false)
        } else {
            // Zeros here are placeholders; locked = true marks that the figures are not real.
            ProfitEstimate(grossProfitCents = 0, marginPct = 0.0, locked = true)
        }

    /** Counts stock levels by severity; null without a tenant or when nothing needs attention. */
    private suspend fun countLowStock(tenantId: String): InventoryAlert? {
        // No tenant means no inventory call at all.
        if (tenantId.isEmpty()) return null
        var outOfStock = 0
        var toReorder = 0
        stockRepository.listLowStockAlerts(tenantId).forEach {
            // CRITICAL and HIGH both count as out of stock, MEDIUM as to reorder, and any other
            // level is ignored.
            when (SeverityLevels.classify(it.currentStock, it.minimumStock)) {
                "CRITICAL", "HIGH" -> outOfStock++
                "MEDIUM" -> toReorder++
            }
        }
        // Two critical items and one medium give InventoryAlert(2, 1); nothing counted gives null,
        // so no alert is shown.
        return if (outOfStock + toReorder > 0) InventoryAlert(outOfStock, toReorder) else null
    }

    /** Payment totals per method for [today], with the estimated card fee. */
    private suspend fun loadPaymentMix(today: String): PaymentBreakdown {
        // associate keeps the last entry if a method appears twice.
        val totals = salesApi.getPaymentTotalsByMethod(
            SalesReportFilters(dateFrom = today, dateTo = today),
        ).associate { it.method to it.totalCents }
        // Rows always follow PAYMENT_METHODS, with 0 for a missing method, and methods outside
        // that list are dropped.
        val rows = PAYMENT_METHODS.map { PaymentRow(it, totals[it] ?: 0L) }
        // Estimated card fee: 3.6% of the card total.
        val fee = ((totals["CARD"] ?: 0L) * CARD_FEE_RATE).roundToLong()
        // The fee is rounded to the nearest cent; a 12345-cent card total gives 444.42, stored as
        // 444.
        return PaymentBreakdown(rows, fee)
    }

    private companion object {
        private const val CARD_FEE_RATE = 0.036
        /**
         * This order fixes the order of the payment rows.
         */
        private val PAYMENT_METHODS = listOf("CASH", "CARD", "TRANSFER")

        /**
         * A baseline of zero or less returns null instead of dividing by it; 9000 against 12000
         * gives -25.0.
         */
        private fun pctChange(current: Long, previous: Long): Double? =
            if (previous <= 0) null else (current - previous) * 100.0 / previous

        /**
         * Stepping through epoch days crosses month and year boundaries without separate calendar
         * logic.
         */
        private fun minusDays(date: LocalDate, days: Int): LocalDate =
            LocalDate.fromEpochDays(date.toEpochDays() - days)
    }
}
