/*
 * Runs two read-only reports over completed sales whose created_at falls within an inclusive text
 * range: one overall total and one per-product breakdown. Each report has a generic form taking a
 * column mapper and a convenience form that builds its row type. Both forms hand the cursor reader
 * to a private Query subclass, which binds the two date strings and runs the SQL each time the
 * query executes. Each subclass also registers listeners on every table its SQL reads, so driver
 * notifications on those tables re-trigger observers.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PeriodComparisonReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The SQL aggregates with no GROUP BY, so it yields exactly one row. COALESCE turns the sums of
   * an empty range into 0 and 0.0, and COUNT is never null, which makes the non-null reads hold.
   */
  public fun <T : Any> comparisonPeriodTotals(
    dateFrom: String,
    dateTo: String,
    mapper: (
      revenue_cents: Long,
      units: Double,
      sales_count: Long,
    ) -> T,
  ): Query<T> = ComparisonPeriodTotalsQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Builds ComparisonPeriodTotals in column order: revenue, units, sales count.
   */
  public fun comparisonPeriodTotals(dateFrom: String, dateTo: String): Query<ComparisonPeriodTotals>
      = comparisonPeriodTotals(dateFrom, dateTo) { revenue_cents, units, sales_count ->
    ComparisonPeriodTotals(
      revenue_cents,
      units,
      sales_count
    )
  }

  /**
   * product_name and sku are read as nullable because MAX over a group whose values are all null
   * returns null. category_name is never null because the SQL substitutes a fixed label.
   */
  public fun <T : Any> comparisonByProduct(
    dateFrom: String,
    dateTo: String,
    mapper: (
      product_id: String,
      product_name: String?,
      sku: String?,
      category_name: String,
      revenue_cents: Long,
      units: Double,
    ) -> T,
  ): Query<T> = ComparisonByProductQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  public fun comparisonByProduct(dateFrom: String, dateTo: String): Query<ComparisonByProduct> =
      comparisonByProduct(dateFrom, dateTo) { product_id, product_name, sku, category_name,
      revenue_cents, units ->
    ComparisonByProduct(
      product_id,
      product_name,
      sku,
      category_name,
      revenue_cents,
      units
    )
  }

  /**
   * Holds the bound date strings so that each execution reuses them.
   */
  private inner class ComparisonPeriodTotalsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both joined tables, so a change to a sale's status or to its items refreshes
     * the totals.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", "sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", "sale", listener = listener)
    }

    /**
     * Revenue per line is total minus discount, so a 1000 line with a 150 discount adds 850.
     * COUNT(DISTINCT s.id) counts a sale with three items once. The dates are compared as text, so
     * the bounds must sort the same way the stored created_at strings do.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 21485701,
      sql = """
          |SELECT COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS revenue_cents,
          |       COALESCE(SUM(si.quantity_in_base), 0.0) AS units,
          |       COUNT(DISTINCT s.id) AS sales_count
          |FROM sale_item si INNER JOIN sale s ON s.id = si.sale_id
          |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
          """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      // Bind indices are zero-based and follow the placeholder order: the lower bound first, then
      // the upper bound.
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "PeriodComparisonReport.sq:comparisonPeriodTotals"
  }

  /**
   * Same date binding as the totals query, with results grouped per product_id.
   */
  private inner class ComparisonByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The category tables are included because category_name comes from a subquery on them, so
     * recategorising a product also refreshes the report.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", "cached_category", "cached_product_category", "sale",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", "cached_category", "cached_product_category", "sale",
          listener = listener)
    }

    /**
     * MAX picks a single name and sku per product even when its sale lines carry different values.
     * The correlated subquery returns at most one category via LIMIT 1, and a product with no
     * category falls back to the literal label.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -359530749,
      sql = """
          |SELECT si.product_id AS product_id, MAX(si.product_name) AS product_name, MAX(si.sku) AS sku,
          |       COALESCE((SELECT c.name FROM cached_product_category pc
          |           JOIN cached_category c ON c.id = pc.category_id
          |           WHERE pc.product_id = si.product_id LIMIT 1), '(Sin categoría)') AS category_name,
          |       COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS revenue_cents,
          |       COALESCE(SUM(si.quantity_in_base), 0.0) AS units
          |FROM sale_item si INNER JOIN sale s ON s.id = si.sale_id
          |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
          |GROUP BY si.product_id
          """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "PeriodComparisonReport.sq:comparisonByProduct"
  }
}
