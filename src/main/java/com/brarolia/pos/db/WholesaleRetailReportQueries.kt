/*
 * Builds a per-product report that splits completed sales into wholesale and retail money and
 * units over an inclusive created_at range. The public overloads wrap a private Query subclass
 * that binds the two dates and runs the aggregate SQL. It also listens on all five tables the SQL
 * reads, so a live query re-runs when any of them changes. The mapper overload lets callers build
 * their own type, and the other overload yields SelectWholesaleByProduct.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class WholesaleRetailReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * product_name and sku come from MAX and may be null. Category and all four sums are COALESCEd,
   * so the !! reads on them hold.
   */
  public fun <T : Any> selectWholesaleByProduct(
    dateFrom: String,
    dateTo: String,
    mapper: (
      product_id: String,
      product_name: String?,
      sku: String?,
      category_name: String,
      wholesale_cents: Long,
      retail_cents: Long,
      wholesale_units: Double,
      retail_units: Double,
    ) -> T,
  ): Query<T> = SelectWholesaleByProductQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!
    )
  }

  public fun selectWholesaleByProduct(dateFrom: String, dateTo: String):
      Query<SelectWholesaleByProduct> = selectWholesaleByProduct(dateFrom, dateTo) { product_id,
      product_name, sku, category_name, wholesale_cents, retail_cents, wholesale_units, retail_units
      ->
    SelectWholesaleByProduct(
      product_id,
      product_name,
      sku,
      category_name,
      wholesale_cents,
      retail_cents,
      wholesale_units,
      retail_units
    )
  }

  private inner class SelectWholesaleByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * This table list must match every table the SQL reads. If one is dropped, the report goes
     * stale when that table changes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cached_category", "cached_product_category", "sale_item",
          "cached_price_tier", "sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_category", "cached_product_category", "sale_item",
          "cached_price_tier", "sale", listener = listener)
    }

    /**
     * A line counts as wholesale when tier_applied is 'WHOLESALE'. Any other non-null tier counts
     * as retail. A null tier counts as wholesale only when unit_price_cents is below the base
     * price, which is the tier with the smallest min_quantity. For example, a price_per_unit of
     * 12.5 becomes 1250 cents, so an untiered line sold at 1100 counts as wholesale. Net is the
     * line total minus the line discount. Rows come out ordered by total net, largest first, and
     * the category falls back to '(Sin categoría)'.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(623487193, """
    |SELECT product_id, MAX(product_name) AS product_name, MAX(sku) AS sku,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = x.product_id LIMIT 1), '(Sin categoría)') AS category_name,
    |       COALESCE(SUM(CASE WHEN is_wholesale = 1 THEN net_cents ELSE 0 END), 0) AS wholesale_cents,
    |       COALESCE(SUM(CASE WHEN is_wholesale = 0 THEN net_cents ELSE 0 END), 0) AS retail_cents,
    |       COALESCE(SUM(CASE WHEN is_wholesale = 1 THEN qty ELSE 0.0 END), 0.0) AS wholesale_units,
    |       COALESCE(SUM(CASE WHEN is_wholesale = 0 THEN qty ELSE 0.0 END), 0.0) AS retail_units
    |FROM (
    |    SELECT si.product_id AS product_id, si.product_name AS product_name, si.sku AS sku,
    |           (si.line_total_cents - si.line_discount_cents) AS net_cents,
    |           si.quantity_in_base AS qty,
    |           CASE
    |               WHEN si.tier_applied = 'WHOLESALE' THEN 1
    |               WHEN si.tier_applied IS NOT NULL THEN 0
    |               WHEN base.base_price_cents IS NOT NULL AND si.unit_price_cents < base.base_price_cents THEN 1
    |               ELSE 0 END AS is_wholesale
    |    FROM sale_item si
    |    INNER JOIN sale s ON s.id = si.sale_id
    |    LEFT JOIN (
    |        SELECT t1.product_id AS product_id, CAST(ROUND(t1.price_per_unit * 100, 6) AS INTEGER) AS base_price_cents
    |        FROM cached_price_tier t1
    |        WHERE t1.min_quantity = (SELECT MIN(t2.min_quantity) FROM cached_price_tier t2 WHERE t2.product_id = t1.product_id)
    |    ) base ON base.product_id = si.product_id
    |    WHERE s.status = 'COMPLETED' AND s.created_at >= ? AND s.created_at <= ?
    |) x
    |GROUP BY product_id
    |ORDER BY (wholesale_cents + retail_cents) DESC
    """.trimMargin(), mapper, 2) {
      // The dates are compared as strings, so both bounds are inclusive and must use created_at's
      // text format for the ordering to hold.
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "WholesaleRetailReport.sq:selectWholesaleByProduct"
  }
}
