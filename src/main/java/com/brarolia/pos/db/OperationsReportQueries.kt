/*
 * Reads a period operations report from SQLite through SQLDelight. It covers completed sales,
 * returns, waste movements and voided sales, each as a detail list and as a one-row summary. Every
 * public method takes a start and an end timestamp string and returns a Query. The Query's inner
 * class binds the two bounds, runs fixed SQL on the driver and hands each cursor row to a mapper.
 * The convenience overloads supply a mapper that builds the row classes in SELECT column order.
 * Each inner query listens on the tables its SQL reads, so a change notified on those tables tells
 * observers to run it again.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Keeps no state beyond the driver given to TransacterImpl; the inner query classes reach it as
 * driver.
 */
public class OperationsReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The range is half-open: created_at equal to the first argument is included and equal to the
   * second is excluded, so adjacent periods can share a boundary without counting a sale twice.
   * Columns reach the mapper by position. Each one but user_name is read with !!, so a NULL there
   * throws. user_name is NULL when the LEFT JOIN finds no cached_user. has_return arrives as a
   * Long holding 0 or 1.
   */
  public fun <T : Any> selectSalesClassified(
    created_at: String,
    created_at_: String,
    mapper: (
      id: String,
      folio: String,
      total_cents: Long,
      created_at: String,
      user_id: String,
      user_name: String?,
      line_count: Long,
      has_return: Long,
    ) -> T,
  ): Query<T> = SelectSalesClassifiedQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Inside the lambda, created_at_ names the row's own timestamp and shadows the upper-bound
   * parameter; only the row value reaches SelectSalesClassified.
   */
  public fun selectSalesClassified(created_at: String, created_at_: String):
      Query<SelectSalesClassified> = selectSalesClassified(created_at, created_at_) { id, folio,
      total_cents, created_at_, user_id, user_name, line_count, has_return ->
    SelectSalesClassified(
      id,
      folio,
      total_cents,
      created_at_,
      user_id,
      user_name,
      line_count,
      has_return
    )
  }

  /**
   * The half-open range is applied to the return's own created_at, not to the date of the original
   * sale. sale_folio comes from the return row itself, with no join to sale. Only user_name may be
   * null.
   */
  public fun <T : Any> selectReturns(
    created_at: String,
    created_at_: String,
    mapper: (
      id: String,
      folio: String,
      sale_folio: String,
      refund_amount_cents: Long,
      refund_method: String,
      reason: String,
      reason_category: String,
      created_at: String,
      user_id: String,
      user_name: String?,
    ) -> T,
  ): Query<T> = SelectReturnsQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * As in the sales overload, created_at_ in the lambda is the row's timestamp, not the upper
   * bound.
   */
  public fun selectReturns(created_at: String, created_at_: String): Query<SelectReturns> =
      selectReturns(created_at, created_at_) { id, folio, sale_folio, refund_amount_cents,
      refund_method, reason, reason_category, created_at_, user_id, user_name ->
    SelectReturns(
      id,
      folio,
      sale_folio,
      refund_amount_cents,
      refund_method,
      reason,
      reason_category,
      created_at_,
      user_id,
      user_name
    )
  }

  /**
   * reference, notes and cost_per_unit_cents may be NULL and reach the mapper as null. quantity is
   * in the movement's unit, while quantity_base is the amount summaryWaste adds up.
   */
  public fun <T : Any> selectWaste(
    created_at: String,
    created_at_: String,
    mapper: (
      id: String,
      folio: String,
      reference: String?,
      notes: String?,
      product_name: String,
      quantity: Double,
      unit: String,
      quantity_base: Double,
      cost_per_unit_cents: Long?,
      created_at: String,
      user_id: String,
      user_name: String?,
    ) -> T,
  ): Query<T> = SelectWasteQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  public fun selectWaste(created_at: String, created_at_: String): Query<SelectWaste> =
      selectWaste(created_at, created_at_) { id, folio, reference, notes, product_name, quantity,
      unit, quantity_base, cost_per_unit_cents, created_at_, user_id, user_name ->
    SelectWaste(
      id,
      folio,
      reference,
      notes,
      product_name,
      quantity,
      unit,
      quantity_base,
      cost_per_unit_cents,
      created_at_,
      user_id,
      user_name
    )
  }

  /**
   * void_reason and user_name are the only nullable columns; total_cents is the voided sale's
   * stored total.
   */
  public fun <T : Any> selectVoided(
    created_at: String,
    created_at_: String,
    mapper: (
      id: String,
      folio: String,
      total_cents: Long,
      void_reason: String?,
      created_at: String,
      user_id: String,
      user_name: String?,
    ) -> T,
  ): Query<T> = SelectVoidedQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)
    )
  }

  public fun selectVoided(created_at: String, created_at_: String): Query<SelectVoided> =
      selectVoided(created_at, created_at_) { id, folio, total_cents, void_reason, created_at_,
      user_id, user_name ->
    SelectVoided(
      id,
      folio,
      total_cents,
      void_reason,
      created_at_,
      user_id,
      user_name
    )
  }

  /**
   * Always yields exactly one row, because the SQL aggregates without GROUP BY. With no sales in
   * range, the counts and gross are 0, so the !! reads do not fail on an empty period.
   */
  public fun <T : Any> summarySales(
    created_at: String,
    created_at_: String,
    mapper: (
      sales_count: Long,
      gross_cents: Long,
      with_return_count: Long,
    ) -> T,
  ): Query<T> = SummarySalesQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun summarySales(created_at: String, created_at_: String): Query<SummarySales> =
      summarySales(created_at, created_at_) { sales_count, gross_cents, with_return_count ->
    SummarySales(
      sales_count,
      gross_cents,
      with_return_count
    )
  }

  /**
   * Yields one aggregate row; an empty range gives returns_count 0 and refund_cents 0 through
   * COALESCE. Refunds are summed whatever their refund_method.
   */
  public fun <T : Any> summaryReturns(
    created_at: String,
    created_at_: String,
    mapper: (
      returns_count: Long,
      refund_cents: Long,
    ) -> T,
  ): Query<T> = SummaryReturnsQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun summaryReturns(created_at: String, created_at_: String): Query<SummaryReturns> =
      summaryReturns(created_at, created_at_) { returns_count, refund_cents ->
    SummaryReturns(
      returns_count,
      refund_cents
    )
  }

  /**
   * Yields one aggregate row. cost_rows tells how many of the waste_count movements carried a
   * cost, so a caller can tell whether cost_cents covers them all. For example, waste_count 5 with
   * cost_rows 3 means two movements added nothing to cost_cents.
   */
  public fun <T : Any> summaryWaste(
    created_at: String,
    created_at_: String,
    mapper: (
      waste_count: Long,
      units_base: Double,
      cost_rows: Long,
      cost_cents: Long,
    ) -> T,
  ): Query<T> = SummaryWasteQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  public fun summaryWaste(created_at: String, created_at_: String): Query<SummaryWaste> =
      summaryWaste(created_at, created_at_) { waste_count, units_base, cost_rows, cost_cents ->
    SummaryWaste(
      waste_count,
      units_base,
      cost_rows,
      cost_cents
    )
  }

  /**
   * Returns the voided-sale count directly as a Long with no row class. COUNT never yields NULL,
   * so the !! read cannot fail.
   */
  public fun summaryVoided(created_at: String, created_at_: String): Query<Long> =
      SummaryVoidedQuery(created_at, created_at_) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Carries the two bounds for binding; the mapper turns a cursor positioned on a row into T.
   */
  private inner class SelectSalesClassifiedQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to sale_item as well as sale and cached_user, because line_count and has_return are
     * computed from sale_item. A returned quantity can change has_return without touching sale.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale", "cached_user", "sale_item", listener = listener)
    }

    /**
     * Must name the same tables as addListener, so the listener is detached from each table it was
     * attached to.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("sale", "cached_user", "sale_item", listener = listener)
    }

    /**
     * The correlated subqueries run once per sale. line_count counts all the sale's items, and
     * has_return is 1 when at least one item has quantity_returned > 0. A sale with three items,
     * one of them returned, gives line_count 3 and has_return 1. created_at is compared as text,
     * so the bounds must use the stored format for the range to hold.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1146138731, """
        |SELECT s.id, s.folio, s.total_cents, s.created_at, s.user_id,
        |       u.name AS user_name,
        |       (SELECT COUNT(*) FROM sale_item si WHERE si.sale_id = s.id) AS line_count,
        |       CASE WHEN EXISTS(SELECT 1 FROM sale_item si
        |                        WHERE si.sale_id = s.id AND si.quantity_returned > 0)
        |            THEN 1 ELSE 0 END AS has_return
        |FROM sale s
        |LEFT JOIN cached_user u ON u.id = s.user_id
        |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at < ?
        |ORDER BY s.created_at DESC
        """.trimMargin(), mapper, 2) {
      // Index 0 fills the first ? (the inclusive lower bound) and index 1 the second (the
      // exclusive upper bound); this order must match the SQL.
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    /**
     * Label returned when the query object is printed.
     */
    override fun toString(): String = "OperationsReport.sq:selectSalesClassified"
  }

  private inner class SelectReturnsQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * No sale or sale_item listener is needed, since the return list reads only sale_return and
     * the joined cached_user.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return", "cached_user", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", "cached_user", listener = listener)
    }

    /**
     * The LEFT JOIN keeps returns whose user_id has no cached_user row, giving them a NULL
     * user_name. Rows come newest first; rows with equal created_at have no set order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(383913625, """
        |SELECT sr.id, sr.folio, sr.sale_folio, sr.refund_amount_cents, sr.refund_method,
        |       sr.reason, sr.reason_category, sr.created_at, sr.user_id, u.name AS user_name
        |FROM sale_return sr
        |LEFT JOIN cached_user u ON u.id = sr.user_id
        |WHERE sr.created_at >= ? AND sr.created_at < ?
        |ORDER BY sr.created_at DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:selectReturns"
  }

  private inner class SelectWasteQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Waste rows live in inventory_movement, so a change to any movement, not only waste, notifies
     * this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", "cached_user", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", "cached_user", listener = listener)
    }

    /**
     * Filtering on movement_type 'WASTE' leaves out other inventory movements in the same period.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1684486672, """
        |SELECT m.id, m.folio, m.reference, m.notes, m.product_name, m.quantity, m.unit,
        |       m.quantity_base, m.cost_per_unit_cents, m.created_at, m.user_id, u.name AS user_name
        |FROM inventory_movement m
        |LEFT JOIN cached_user u ON u.id = m.user_id
        |WHERE m.movement_type = 'WASTE' AND m.created_at >= ? AND m.created_at < ?
        |ORDER BY m.created_at DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:selectWaste"
  }

  private inner class SelectVoidedQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Uses the same tables as the sales list minus sale_item, since voided rows need no item
     * counts.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale", "cached_user", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale", "cached_user", listener = listener)
    }

    /**
     * Matches only status 'VOIDED'. These sales never appear in the completed-sales list or its
     * summary, which both filter on 'COMPLETED'.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-695492323, """
        |SELECT s.id, s.folio, s.total_cents, s.void_reason, s.created_at, s.user_id, u.name AS user_name
        |FROM sale s
        |LEFT JOIN cached_user u ON u.id = s.user_id
        |WHERE s.status = 'VOIDED' AND s.created_at >= ? AND s.created_at < ?
        |ORDER BY s.created_at DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:selectVoided"
  }

  private inner class SummarySalesQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * No cached_user listener is needed, because this summary reads no user names.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale", "sale_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale", "sale_item", listener = listener)
    }

    /**
     * Each qualifying sale adds its 0-or-1 flag to with_return_count. Three completed sales, one
     * with any returned quantity, give sales_count 3 and with_return_count 1. COALESCE turns the
     * NULL that SUM gives over zero rows into 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1142919980, """
        |SELECT COUNT(*) AS sales_count,
        |       COALESCE(SUM(s.total_cents), 0) AS gross_cents,
        |       COALESCE(SUM(CASE WHEN EXISTS(SELECT 1 FROM sale_item si
        |                              WHERE si.sale_id = s.id AND si.quantity_returned > 0)
        |                         THEN 1 ELSE 0 END), 0) AS with_return_count
        |FROM sale s
        |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:summarySales"
  }

  private inner class SummaryReturnsQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * Counts every sale_return row in range without consulting the sale it refers to.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(400407307, """
        |SELECT COUNT(*) AS returns_count, COALESCE(SUM(refund_amount_cents), 0) AS refund_cents
        |FROM sale_return
        |WHERE created_at >= ? AND created_at < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:summaryReturns"
  }

  /**
   * Holds only the bounds; the aggregate SQL it runs always returns one row.
   */
  private inner class SummaryWasteQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * A movement with a NULL cost_per_unit_cents yields a NULL product that SUM skips, yet it
     * still counts in waste_count and units_base. CAST AS INTEGER drops the fraction. For example,
     * 250 × 1.5 = 375.0 and 100 × 0.333 = 33.3 add up to 408.3, reported as 408 cents. units_base
     * sums quantity_base, never quantity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1139218718, """
        |SELECT COUNT(*) AS waste_count,
        |       COALESCE(SUM(quantity_base), 0.0) AS units_base,
        |       COUNT(cost_per_unit_cents) AS cost_rows,
        |       CAST(COALESCE(SUM(cost_per_unit_cents * quantity_base), 0.0) AS INTEGER) AS cost_cents
        |FROM inventory_movement
        |WHERE movement_type = 'WASTE' AND created_at >= ? AND created_at < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:summaryWaste"
  }

  private inner class SummaryVoidedQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale", listener = listener)
    }

    /**
     * COUNT(*) without GROUP BY returns one row even for an empty range, so the result is 0 rather
     * than no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-972054933, """
        |SELECT COUNT(*) AS voided_count
        |FROM sale WHERE status = 'VOIDED' AND created_at >= ? AND created_at < ?
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    override fun toString(): String = "OperationsReport.sq:summaryVoided"
  }
}
