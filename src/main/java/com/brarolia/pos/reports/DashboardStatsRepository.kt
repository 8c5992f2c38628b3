/*
 * Computes the dashboard's headline KPIs and a seven-day daily breakdown by running queries
 * through q, which applies a block to the database's operationalDashboardQueries. operationalKpis
 * turns the from/to strings into an ISO range with DateRanges for the sales and refunds queries,
 * but passes the raw from/to strings to the purchases query. operationRows anchors on today's date
 * in the system time zone, loads three per-day maps keyed by date string, and fills days with no
 * data with zeros.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.OperationalDashboardQueries
import com.brarolia.pos.shared.api.dto.DailySummaryDto
import com.brarolia.pos.shared.api.dto.OperationalKpisDto
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.math.roundToLong

class DashboardStatsRepository(private val database: EnaroDb) : OperationsKpiSource {

  private inline fun <T> q(block: OperationalDashboardQueries.() -> T): T =
      database.operationalDashboardQueries.block()

  override fun operationalKpis(from: String, to: String): OperationalKpisDto {
    val (dateFrom, dateTo) = DateRanges.toIsoRange(from, to)
    val sales = q { dashSalesTotals(dateFrom, dateTo).executeAsOne() }
    val refundsCents = q { dashRefundsTotal(dateFrom, dateTo).executeAsOne() }
    val saleCount = sales.sales_count.toInt()

    return OperationalKpisDto(
        salesTotalCents = sales.total_cents,
        saleCount = saleCount,
        avgTicketCents = if (saleCount > 0) sales.total_cents / saleCount else 0,
        refundsCents = refundsCents,
        activeProductCount = q { dashActiveProducts().executeAsOne() }.toInt(),
        lowStockCount = q { dashLowStock().executeAsOne() }.toInt(),
        inventoryValueCents = q { dashInventoryValue().executeAsOne().roundToLong() },
        purchasesTotalCents = q { dashPurchasesTotal(from, to).executeAsOne() },
        periodFrom = from,
        periodTo = to,
    )
  }

  /**
   * Returns the single value from dashPendingEvents, narrowed to Int.
   */
  override suspend fun kpiSummary(): Int = q {
    dashPendingEvents().executeAsOne()
  }.toInt()

  override suspend fun operationRows(days: Int): List<DailySummaryDto> {
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Six days before today, so the window covers today plus the six earlier days, seven dates in
    // all.
    val start = LocalDate.fromEpochDays(today.toEpochDays() - 6)
    val dateFrom = DateRanges.startOfDayIso(start.toString())

    // Lookups later use LocalDate.toString (yyyy-MM-dd), so a day is found only when the query's
    // day column uses that same form.
    val salesByDay = q { dashSalesByDay(dateFrom).executeAsList().associateBy { it.day } }
    // Purchases take the plain ISO start date, while sales and movements take the start-of-day instant from
    // DateRanges.startOfDayIso.
    val purchasesByDay = q { dashPurchasesByDay(start.toString()).executeAsList().associate { it.day to it.total } }
    val movementsByDay = q { dashMovementsByDay(dateFrom).executeAsList().associate { it.day to it.cnt } }

    // Offset 0 is today and offset 6 is the start date, so the rows come out newest first.
    return (0 until 7).map { offset ->
      val day = LocalDate.fromEpochDays(today.toEpochDays() - offset).toString()
      val sales = salesByDay[day]
      DailySummaryDto(
          date = day,
          salesTotalCents = sales?.total ?: 0L,
          salesCount = sales?.cnt?.toInt() ?: 0,
          purchasesTotalCents = purchasesByDay[day] ?: 0L,
          movementsCount = movementsByDay[day]?.toInt() ?: 0,
      )
    }
  }
}
