/*
 * Runs read-only aggregate reports over sale returns and completed sales for an inclusive
 * created_at range. Each public method builds one of the private Query subclasses and hands it a
 * lambda that reads cursor columns by position. The overloads without a mapper feed those columns
 * into row data classes. Nothing executes until the returned Query is run; its execute then binds
 * dateFrom and dateTo to the two placeholders in order. The listener hooks tie each query to the
 * tables it reads, so observers are told to re-run it when the driver reports changes there.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ReturnsReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so the mapper order must match the SELECT list. product_name and
   * sku may be null because MAX over only null values yields null, while the counts and sums are
   * wrapped in COUNT or COALESCE so they never come back null.
   */
  public fun <T : Any> returnsByProduct(
    dateFrom: String,
    dateTo: String,
    mapper: (
      product_id: String,
      product_name: String?,
      sku: String?,
      return_count: Long,
      units: Double,
      refund_cents: Long,
    ) -> T,
  ): Query<T> = ReturnsByProductQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun returnsByProduct(dateFrom: String, dateTo: String): Query<ReturnsByProduct> =
      returnsByProduct(dateFrom, dateTo) { product_id, product_name, sku, return_count, units,
      refund_cents ->
    ReturnsByProduct(
      product_id,
      product_name,
      sku,
      return_count,
      units,
      refund_cents
    )
  }

  public fun <T : Any> returnsByReason(
    dateFrom: String,
    dateTo: String,
    mapper: (
      reason: String,
      cnt: Long,
      refund_cents: Long,
    ) -> T,
  ): Query<T> = ReturnsByReasonQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun returnsByReason(dateFrom: String, dateTo: String): Query<ReturnsByReason> =
      returnsByReason(dateFrom, dateTo) { reason, cnt, refund_cents ->
    ReturnsByReason(
      reason,
      cnt,
      refund_cents
    )
  }

  /**
   * The SQL has no GROUP BY, so exactly one row comes back even for an empty range, for example 0
   * returns and 0 refund cents.
   */
  public fun <T : Any> returnsTotals(
    dateFrom: String,
    dateTo: String,
    mapper: (
      return_count: Long,
      refund_cents: Long,
    ) -> T,
  ): Query<T> = ReturnsTotalsQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun returnsTotals(dateFrom: String, dateTo: String): Query<ReturnsTotals> =
      returnsTotals(dateFrom, dateTo) { return_count, refund_cents ->
    ReturnsTotals(
      return_count,
      refund_cents
    )
  }

  /**
   * The aggregate always yields one row, so the count is 0 when no sale in the range is COMPLETED.
   */
  public fun completedSalesCount(dateFrom: String, dateTo: String): Query<Long> =
      CompletedSalesCountQuery(dateFrom, dateTo) { cursor ->
    cursor.getLong(0)!!
  }

  private inner class ReturnsByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Both joined tables are watched, since a change to either one can alter the grouped result.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return_item", "sale_return", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return_item", "sale_return", listener = listener)
    }

    /**
     * COUNT(DISTINCT sr.id) counts a return once per product however many lines it has: a return
     * holding two lines of one product with quantities 1 and 2 gives return_count 1 and units 3.0.
     * Refunds here are summed from the item rows, not the return header, and rows sort by largest
     * refund first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-775728582,
        """
        |SELECT sri.product_id AS product_id, MAX(sri.product_name) AS product_name, MAX(sri.sku) AS sku,
        |       COUNT(DISTINCT sr.id) AS return_count,
        |       COALESCE(SUM(sri.quantity), 0.0) AS units,
        |       COALESCE(SUM(sri.refund_amount_cents), 0) AS refund_cents
        |FROM sale_return_item sri
        |INNER JOIN sale_return sr ON sr.id = sri.return_id
        |WHERE sr.created_at >= ? AND sr.created_at <= ?
        |GROUP BY sri.product_id
        |ORDER BY refund_cents DESC
        """.trimMargin(), mapper, 2) {
      // Both bounds are inclusive and bound as strings, so the range follows however the stored
      // created_at values compare.
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "ReturnsReport.sq:returnsByProduct"
  }

  private inner class ReturnsByReasonQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * Returns with no reason_category fall into a single null group that is shown under a fixed
     * label; groups sort by how many returns they hold.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(435468185,
        """
        |SELECT COALESCE(reason_category, 'Sin motivo') AS reason, COUNT(*) AS cnt,
        |       COALESCE(SUM(refund_amount_cents), 0) AS refund_cents
        |FROM sale_return
        |WHERE created_at >= ? AND created_at <= ?
        |GROUP BY reason_category
        |ORDER BY cnt DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "ReturnsReport.sq:returnsByReason"
  }

  private inner class ReturnsTotalsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1025407155,
        """
        |SELECT COUNT(*) AS return_count, COALESCE(SUM(refund_amount_cents), 0) AS refund_cents
        |FROM sale_return
        |WHERE created_at >= ? AND created_at <= ?
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "ReturnsReport.sq:returnsTotals"
  }

  /**
   * Watches only the sale table, so changes to returns do not notify listeners of this query.
   */
  private inner class CompletedSalesCountQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(309750345,
        """
        |SELECT COUNT(*) AS cnt FROM sale
        |WHERE status = 'COMPLETED' AND created_at >= ? AND created_at <= ?
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "ReturnsReport.sq:completedSalesCount"
  }
}
