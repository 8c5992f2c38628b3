/*
 * Runs a report of completed sales grouped by each line's selling unit, ignoring letter case,
 * within a date range. Each call to selectByUnit builds a SelectByUnitQuery holding both date
 * strings. Running it binds those dates into the SQL and passes each row through the caller's
 * mapper. Listeners on the sale and sale_item tables let observers rerun the query when either
 * table changes.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class SalesByUnitReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 may be null, since lines with no unit form their own group. The other columns use !!
   * because COALESCE and COUNT never return null.
   */
  public fun <T : Any> selectByUnit(
    dateFrom: String,
    dateTo: String,
    mapper: (
      unit: String?,
      qty_sold: Double,
      revenue_cents: Long,
      line_count: Long
    ) -> T
  ): Query<T> = SelectByUnitQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Ventas (COMPLETED) agrupadas por la unidad de venta de cada línea
   * (sale_item.selected_unit), sin distinguir mayúsculas.
   */
  public fun selectByUnit(dateFrom: String, dateTo: String): Query<SelectByUnit> =
      selectByUnit(dateFrom, dateTo) { unit, qty_sold, revenue_cents, line_count ->
    SelectByUnit(
      unit,
      qty_sold,
      revenue_cents,
      line_count
    )
  }

  private inner class SelectByUnitQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Registers on both joined tables because a change to either one can alter the result.
      driver.addListener("sale_item", "sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", "sale", listener = listener)
    }

    /**
     * Dates are compared as strings, so both bounds must use the stored created_at format, and
     * both ends are inclusive. MIN keeps one spelling from each case-insensitive group, and
     * revenue subtracts each line's discount.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-926457056, """
        |SELECT MIN(si.selected_unit) AS unit,
        |       COALESCE(SUM(si.quantity), 0.0) AS qty_sold,
        |       COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS revenue_cents,
        |       COUNT(*) AS line_count
        |FROM sale_item si INNER JOIN sale s ON s.id = si.sale_id
        |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
        |GROUP BY LOWER(si.selected_unit)   -- §3.8: agrupa "Paquete"/"paquete" juntos (antes era case-sensitive)
        |ORDER BY revenue_cents DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "SalesByUnitReport.sq:selectByUnit"
  }
}
