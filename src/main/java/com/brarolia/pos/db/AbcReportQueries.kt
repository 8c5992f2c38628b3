/*
 * Builds two read-only SQLDelight reports over sales with status COMPLETED whose created_at falls
 * inside an inclusive text date range. The first gives per-product revenue and units sold,
 * optionally limited to one category. The second gives per-product cost of goods from lot
 * consumption. Each mapper overload turns cursor columns into a caller-chosen type, and each
 * mapper-free overload feeds the matching data class constructor. The inner query classes bind
 * parameters, run the SQL on the shared driver and register listeners on every table they read.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AbcReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0–5 follow the SELECT column order. Only product_name and sku are read as
   * nullable, because category_name and both sums are wrapped in COALESCE.
   */
  public fun <T : Any> selectRevenueByProduct(
    date_from: String,
    date_to: String,
    category_id: String?,
    mapper: (
      product_id: String,
      product_name: String?,
      sku: String?,
      category_name: String,
      revenue_cents: Long,
      units_sold: Double,
    ) -> T,
  ): Query<T> = SelectRevenueByProductQuery(date_from, date_to, category_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!
    )
  }

  public fun selectRevenueByProduct(
    date_from: String,
    date_to: String,
    category_id: String?,
  ): Query<SelectRevenueByProduct> = selectRevenueByProduct(date_from, date_to, category_id) {
      product_id, product_name, sku, category_name, revenue_cents, units_sold ->
    SelectRevenueByProduct(
      product_id,
      product_name,
      sku,
      category_name,
      revenue_cents,
      units_sold
    )
  }

  public fun <T : Any> selectCogsByProduct(
    date_from: String,
    date_to: String,
    mapper: (product_id: String, cogs_cents: Double) -> T,
  ): Query<T> = SelectCogsByProductQuery(date_from, date_to) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!
    )
  }

  public fun selectCogsByProduct(date_from: String, date_to: String): Query<SelectCogsByProduct> =
      selectCogsByProduct(date_from, date_to) { product_id, cogs_cents ->
    SelectCogsByProduct(
      product_id,
      cogs_cents
    )
  }

  private inner class SelectRevenueByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on all four tables in the SQL means a change to any of them notifies observers of
     * this query.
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
     * The identifier is null here because the SQL text changes with categoryId (IS versus =), so
     * no single cached statement fits. Revenue per line is total minus discount, so a line of 1000
     * with a 150 discount adds 850.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT si.product_id AS product_id, MAX(si.product_name) AS product_name, MAX(si.sku) AS sku,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = si.product_id LIMIT 1), '') AS category_name,
    |       COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS revenue_cents,
    |       COALESCE(SUM(si.quantity_in_base), 0.0) AS units_sold
    |FROM sale_item si INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
    |GROUP BY si.product_id
    """.trimMargin(), mapper, 4) {
      // The four bindings map to the four placeholders in order. categoryId is bound twice: a null
      // makes the first OR term true, while a value switches the operator to = and filters through
      // the subquery.
      bindString(0, dateFrom)
      bindString(1, dateTo)
      bindString(2, categoryId)
      bindString(3, categoryId)
    }

    override fun toString(): String = "AbcReport.sq:selectRevenueByProduct"
  }

  private inner class SelectCogsByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", "sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", "sale", listener = listener)
    }

    /**
     * The sum of quantity times unit_cost_cents is read as a Double, so a quantity of 1.5 at 200
     * cents adds 300.0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1000342784,
        """
    |SELECT lc.product_id AS product_id, COALESCE(SUM(lc.quantity * lc.unit_cost_cents), 0) AS cogs_cents
    |FROM lot_consumption lc INNER JOIN sale s ON s.id = lc.sale_id
    |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
    |GROUP BY lc.product_id
    """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "AbcReport.sq:selectCogsByProduct"
  }
}
