/*
 * Runs read-only dashboard aggregates over sales, refunds, purchases, product stock, inventory
 * movements and the event queue through a SQLDelight driver. Each public function returns a Query
 * that runs only when executed and maps cursor columns by position. Parameterless counts use the
 * library's Query factory with a fixed table list. Queries that take arguments use private inner
 * Query subclasses: these bind the arguments in execute and register listeners on one table, so
 * observers re-run when that table changes. Generic overloads take a mapper, and the plain
 * overloads pass one that builds the matching data class.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class OperationalDashboardQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * An aggregate without GROUP BY always yields exactly one row, so with no matching sales this
   * maps to (0, 0). COALESCE and COUNT keep both columns non-null, which is why the two !! reads
   * cannot fail here.
   */
  public fun <T : Any> dashSalesTotals(
    dateFrom: String,
    dateTo: String,
    mapper: (
      total_cents: Long,
      sales_count: Long,
    ) -> T,
  ): Query<T> = DashSalesTotalsQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Delegates to the generic overload with a mapper that builds DashSalesTotals in column order.
   */
  public fun dashSalesTotals(dateFrom: String, dateTo: String): Query<DashSalesTotals> =
      dashSalesTotals(dateFrom, dateTo) { total_cents, sales_count ->
    DashSalesTotals(
      total_cents,
      sales_count
    )
  }

  /**
   * Sums refund_amount_cents over created_at between the two bounds, with both ends inclusive; it
   * returns 0 when no refunds match.
   */
  public fun dashRefundsTotal(dateFrom: String, dateTo: String): Query<Long> =
      DashRefundsTotalQuery(dateFrom, dateTo) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only PARTIAL and COMPLETE purchases count. The bounds are compared as text against
   * purchase_date, so they must use the same format as the stored values.
   */
  public fun dashPurchasesTotal(fromDate: String, toDate: String): Query<Long> =
      DashPurchasesTotalQuery(fromDate, toDate) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The factory is given only cached_product as its table, so only changes to that table notify
   * observers of this count.
   */
  public fun dashActiveProducts(): Query<Long> = Query(771283244, arrayOf("cached_product"),
      driver, "OperationalDashboard.sq", "dashActiveProducts",
      "SELECT COUNT(*) FROM cached_product WHERE is_active = 1") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts active products whose threshold is positive and whose quantity is at or below that
   * threshold. The threshold comes from the stock-level row when present, otherwise from
   * min_stock. Example: a product with no stock-level row and min_stock 5 counts as 0 <= 5 and is
   * included; with min_stock 0 it is excluded.
   */
  public fun dashLowStock(): Query<Long> = Query(-530578364, arrayOf("cached_product",
      "cached_stock_level"), driver, "OperationalDashboard.sq", "dashLowStock",
      "SELECT COUNT(*)\nFROM cached_product p\nLEFT JOIN cached_stock_level sl ON sl.product_id = p.id\nWHERE p.is_active = 1\n  AND COALESCE(sl.minimum_stock, p.min_stock) > 0\n  AND COALESCE(sl.quantity, 0.0) <= COALESCE(sl.minimum_stock, p.min_stock)") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * For each active product with positive stock, uses the lot value (remaining × unit cost) when
   * its open lots hold stock. Otherwise it multiplies the quantity by the latest received purchase
   * cost, converted to the base unit. Example: cost 1200 for expected_quantity 2 and
   * quantity_expected_base 24 gives round(1200*2/24) = 100 per base unit; a quantity of 10 then
   * yields 1000. The result is read as a Double because quantities are real.
   */
  public fun dashInventoryValue(): Query<Double> = Query(-359232489, arrayOf("inventory_lot",
      "cached_stock_level", "purchase_item", "purchase", "cached_product"), driver,
      "OperationalDashboard.sq", "dashInventoryValue",
      "SELECT COALESCE(SUM(\n    -- Fallback stock \u00d7 \u00faltimo costo: convierte el costo a unidad BASE (\u00f7 factor = base/compra) antes de\n    -- multiplicar por sl.quantity (base). Sin esto un producto comprado por bulto infla el valor \u00d7factor.\n    CASE WHEN lot.lot_qty > 0.0 THEN lot.lot_value\n         ELSE COALESCE(sl.quantity, 0.0) * COALESCE((\n              SELECT CAST(ROUND(CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0\n                  THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base\n                  ELSE pi.unit_cost_cents END) AS INTEGER) FROM purchase_item pi\n              INNER JOIN purchase pur ON pur.id = pi.purchase_id\n              WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')\n              ORDER BY pur.purchase_date DESC LIMIT 1), 0)\n    END), 0.0) AS value_cents\nFROM cached_product p\nLEFT JOIN cached_stock_level sl ON sl.product_id = p.id\nLEFT JOIN (SELECT product_id, SUM(quantity_remaining) AS lot_qty,\n                  SUM(quantity_remaining * unit_cost_cents) AS lot_value\n           FROM inventory_lot WHERE quantity_remaining > 0 GROUP BY product_id) lot ON lot.product_id = p.id\nWHERE p.is_active = 1 AND COALESCE(sl.quantity, 0.0) > 0") { cursor ->
    cursor.getDouble(0)!!
  }

  /**
   * Returns one row per local calendar day of completed sales since fromTs; days with no sales
   * yield no row. The SQL has no ORDER BY.
   */
  public fun <T : Any> dashSalesByDay(fromTs: String, mapper: (
    day: String,
    cnt: Long,
    total: Long,
  ) -> T): Query<T> = DashSalesByDayQuery(fromTs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Delegates to the generic overload with a mapper that builds DashSalesByDay.
   */
  public fun dashSalesByDay(fromTs: String): Query<DashSalesByDay> = dashSalesByDay(fromTs) { day,
      cnt, total ->
    DashSalesByDay(
      day,
      cnt,
      total
    )
  }

  /**
   * Groups by the raw purchase_date text, with no localtime conversion, unlike the sales and
   * movement series.
   */
  public fun <T : Any> dashPurchasesByDay(fromDate: String, mapper: (
    day: String,
    total: Long,
  ) -> T): Query<T> = DashPurchasesByDayQuery(fromDate) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun dashPurchasesByDay(fromDate: String): Query<DashPurchasesByDay> =
      dashPurchasesByDay(fromDate) { day, total ->
    DashPurchasesByDay(
      day,
      total
    )
  }

  /**
   * Counts inventory movements per local calendar day of created_at, starting from fromTs
   * inclusive.
   */
  public fun <T : Any> dashMovementsByDay(fromTs: String, mapper: (
    day: String,
    cnt: Long,
  ) -> T): Query<T> = DashMovementsByDayQuery(fromTs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun dashMovementsByDay(fromTs: String): Query<DashMovementsByDay> =
      dashMovementsByDay(fromTs) { day, cnt ->
    DashMovementsByDay(
      day,
      cnt
    )
  }

  /**
   * Counts only queue rows whose status is exactly PENDING.
   */
  public fun dashPendingEvents(): Query<Long> = Query(-543481170, arrayOf("event_queue"), driver,
      "OperationalDashboard.sq", "dashPendingEvents",
      "SELECT COUNT(*) FROM event_queue WHERE status = 'PENDING'") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Declared inner so that execute and the listener methods can reach the enclosing class's
   * driver.
   */
  private inner class DashMovementsByDayQuery<out T : Any>(
    public val fromTs: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * The integer identifier is the driver's key for reusing the prepared statement. The final 1
     * is the number of bind parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1293715677, """
        |SELECT date(created_at, 'localtime') AS day, COUNT(*) AS cnt
        |FROM inventory_movement
        |WHERE created_at >= ?
        |GROUP BY day
        """.trimMargin(), mapper, 1) {
      // SQLDelight bind indexes start at 0, so this fills the single placeholder.
      bindString(0, fromTs)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashMovementsByDay"
  }

  /**
   * Notifies observers only on changes to the purchase table.
   */
  private inner class DashPurchasesByDayQuery<out T : Any>(
    public val fromDate: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * A null total_cost_cents sum is coalesced to 0, so the mapper's !! on the total column holds.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2120644085, """
        |SELECT purchase_date AS day, COALESCE(SUM(total_cost_cents), 0) AS total
        |FROM purchase
        |WHERE status IN ('PARTIAL', 'COMPLETE') AND purchase_date >= ?
        |GROUP BY day
        """.trimMargin(), mapper, 1) {
      bindString(0, fromDate)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashPurchasesByDay"
  }

  private inner class DashPurchasesTotalQuery<out T : Any>(
    public val fromDate: String,
    public val toDate: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2137015668, """
        |SELECT COALESCE(SUM(total_cost_cents), 0) AS total_cents
        |FROM purchase
        |WHERE status IN ('PARTIAL', 'COMPLETE') AND purchase_date >= ? AND purchase_date <= ?
        """.trimMargin(), mapper, 2) {
      // Binds the lower bound first, matching the placeholder order in the WHERE clause.
      bindString(0, fromDate)
      bindString(1, toDate)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashPurchasesTotal"
  }

  /**
   * Listens on sale_return, the only table the refund sum reads.
   */
  private inner class DashRefundsTotalQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(654273323, """
        |SELECT COALESCE(SUM(refund_amount_cents), 0) AS refund_cents
        |FROM sale_return
        |WHERE created_at >= ? AND created_at <= ?
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashRefundsTotal"
  }

  /**
   * Listens only on sale, so changes to other tables do not refresh this series.
   */
  private inner class DashSalesByDayQuery<out T : Any>(
    public val fromTs: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(403817915, """
        |SELECT date(created_at, 'localtime') AS day, COUNT(*) AS cnt, COALESCE(SUM(total_cents), 0) AS total
        |FROM sale
        |WHERE status = 'COMPLETED' AND created_at >= ?
        |GROUP BY day
        """.trimMargin(), mapper, 1) {
      bindString(0, fromTs)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashSalesByDay"
  }

  /**
   * Both bounds bind as text and are compared with created_at, so they need the stored timestamp
   * format.
   */
  private inner class DashSalesTotalsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale", listener = listener)
    }

    /**
     * Filtering on status = 'COMPLETED' excludes every other sale status from both the sum and the
     * count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(140972665, """
        |SELECT COALESCE(SUM(total_cents), 0) AS total_cents, COUNT(*) AS sales_count
        |FROM sale
        |WHERE status = 'COMPLETED' AND created_at >= ? AND created_at <= ?
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "OperationalDashboard.sq:dashSalesTotals"
  }
}
