/*
 * Runs three read-only report queries over completed sales whose created_at falls between two
 * inclusive string bounds: discount totals per promotion, overall discount totals, and a plain
 * count of completed sales. Each public method wraps a private Query subclass that keeps the
 * bounds, binds them to the SQL's two placeholders, and subscribes to change notifications for the
 * tables it reads, so observers re-run it after writes. The typed overloads take a mapper over the
 * cursor columns, and the untyped overloads pass that mapper a data-class constructor.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, built on the same driver that every query
 * below executes on.
 */
public class DiscountsReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 3 in SELECT order. The !! assertions hold because the name
   * falls back to a fixed label, both sums are wrapped in COALESCE, and COUNT is never null.
   */
  public fun <T : Any> discountsByPromotion(
    dateFrom: String,
    dateTo: String,
    mapper: (
      promo_name: String,
      applications: Long,
      units: Double,
      discount_cents: Long,
    ) -> T,
  ): Query<T> = DiscountsByPromotionQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Convenience overload that maps each row straight into DiscountsByPromotion.
   */
  public fun discountsByPromotion(dateFrom: String, dateTo: String): Query<DiscountsByPromotion> =
      discountsByPromotion(dateFrom, dateTo) { promo_name, applications, units, discount_cents ->
    DiscountsByPromotion(
      promo_name,
      applications,
      units,
      discount_cents
    )
  }

  /**
   * Always yields exactly one row because the SQL aggregates without GROUP BY. With no discounted
   * lines in range, that row reads 0 and 0 rather than being absent.
   */
  public fun <T : Any> discountsTotals(
    dateFrom: String,
    dateTo: String,
    mapper: (
      discount_cents: Long,
      sales_with_discount: Long,
    ) -> T,
  ): Query<T> = DiscountsTotalsQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Maps that single row into DiscountsTotals.
   */
  public fun discountsTotals(dateFrom: String, dateTo: String): Query<DiscountsTotals> =
      discountsTotals(dateFrom, dateTo) { discount_cents, sales_with_discount ->
    DiscountsTotals(
      discount_cents,
      sales_with_discount
    )
  }

  /**
   * Counts every completed sale in range, discounted or not. Its filter is a superset of the one
   * in discountsTotals, so the result is never below sales_with_discount for the same bounds.
   */
  public fun completedSalesCount(dateFrom: String, dateTo: String): Query<Long> =
      CompletedSalesCountQuery(dateFrom, dateTo) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keeps the date bounds as fields so execute can rebind them each time observers make the query
   * run again.
   */
  private inner class DiscountsByPromotionQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables the join reads, so a change to a sale's status or to a line's
     * discount notifies observers.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale_item", "sale", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale_item", "sale", listener = listener)
    }

    /**
     * Only lines with a positive discount on COMPLETED sales count, and lines with a null
     * promotion_name group together under the fixed label. Example: two lines of one promotion
     * with 120 and 80 cents and 1.5 and 2.0 base units give applications 2, units 3.5 and
     * discount_cents 200. Rows come out largest discount first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1525938766, """
        |SELECT COALESCE(si.promotion_name, 'Descuento manual') AS promo_name,
        |       COUNT(*) AS applications,
        |       COALESCE(SUM(si.quantity_in_base), 0.0) AS units,
        |       COALESCE(SUM(si.line_discount_cents), 0) AS discount_cents
        |FROM sale_item si
        |INNER JOIN sale s ON s.id = si.sale_id
        |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
        |  AND si.line_discount_cents > 0
        |GROUP BY si.promotion_name
        |ORDER BY discount_cents DESC
        """.trimMargin(), mapper, 2) {
          // Indices 0 and 1 bind the lower and then the upper bound to the placeholders in order.
          // Both comparisons are inclusive text comparisons, so the bounds must use the same
          // string format as created_at.
          bindString(0, dateFrom)
          bindString(1, dateTo)
        }

    override fun toString(): String = "DiscountsReport.sq:discountsByPromotion"
  }

  private inner class DiscountsTotalsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale_item", "sale", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale_item", "sale", listener = listener)
    }

    /**
     * COUNT(DISTINCT si.sale_id) counts a sale once, however many discounted lines it has. For
     * example, lines of 150, 50 and 100 cents spread over two sales give 300 and 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1699417043, """
        |SELECT COALESCE(SUM(si.line_discount_cents), 0) AS discount_cents,
        |       COUNT(DISTINCT si.sale_id) AS sales_with_discount
        |FROM sale_item si
        |INNER JOIN sale s ON s.id = si.sale_id
        |WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
        |  AND si.line_discount_cents > 0
        """.trimMargin(), mapper, 2) {
          bindString(0, dateFrom)
          bindString(1, dateTo)
        }

    override fun toString(): String = "DiscountsReport.sq:discountsTotals"
  }

  private inner class CompletedSalesCountQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Reads only sale, so only that table's notifications trigger a re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sale", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sale", listener = listener)
    }

    /**
     * Uses the same status and inclusive date filter as the other two queries, so all three counts
     * describe the same set of sales.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -1130301798, """
        |SELECT COUNT(*) AS cnt FROM sale
        |WHERE status = 'COMPLETED' AND created_at >= ? AND created_at <= ?
        """.trimMargin(), mapper, 2) {
          bindString(0, dateFrom)
          bindString(1, dateTo)
        }

    override fun toString(): String = "DiscountsReport.sq:completedSalesCount"
  }
}
