/*
 * Builds three read-only inventory reports on SQLDelight's driver: stock status per active
 * product, movement totals over a created_at range, and stock valuation from FIFO lots with a
 * last-purchase-cost fallback. Each public pair is one generic method that reads cursor columns by
 * position into a caller's mapper, and one overload that packs them into a row class. Each private
 * query class holds its bind values, runs its SQL on each execution, and registers listeners on
 * the tables it reads, so observers re-query when the driver reports changes to those tables.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from TransacterImpl, and the inner query classes reach the driver
 * through it.
 */
public class InventoryReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 9 in SELECT order, so the SQL and this mapper call must
   * change together. Only last_movement_at and last_movement_type may be null. The others are
   * forced with !!, which holds where COALESCE guards the column. For minimum_stock it also needs
   * either the stock-level or the product minimum to be non-null.
   */
  public fun <T : Any> selectStockStatus(
    categoryId: String?,
    search: String?,
    mapper: (
      product_id: String,
      product_name: String,
      sku: String,
      base_unit: String,
      current_stock: Double,
      minimum_stock: Double,
      last_movement_at: String?,
      last_movement_type: String?,
      category_name: String,
      category_id: String,
    ) -> T,
  ): Query<T> = SelectStockStatusQuery(categoryId, search) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * Convenience overload that maps each row straight into SelectStockStatus, keeping the same
   * column order.
   */
  public fun selectStockStatus(categoryId: String?, search: String?): Query<SelectStockStatus> =
      selectStockStatus(categoryId, search) { product_id, product_name, sku, base_unit,
      current_stock, minimum_stock, last_movement_at, last_movement_type, category_name,
      category_id ->
    SelectStockStatus(
      product_id,
      product_name,
      sku,
      base_unit,
      current_stock,
      minimum_stock,
      last_movement_at,
      last_movement_type,
      category_name,
      category_id
    )
  }

  /**
   * Yields one row per movement_type and direction pair. COUNT and the COALESCEd SUM are never
   * null, so the !! on columns 2 and 3 cannot fail.
   */
  public fun <T : Any> selectMovementSummary(
    dateFrom: String,
    dateTo: String,
    mapper: (
      movement_type: String,
      direction: String,
      total_movements: Long,
      total_quantity: Double,
    ) -> T,
  ): Query<T> = SelectMovementSummaryQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!
    )
  }

  public fun selectMovementSummary(dateFrom: String, dateTo: String): Query<SelectMovementSummary>
      = selectMovementSummary(dateFrom, dateTo) { movement_type, direction, total_movements,
      total_quantity ->
    SelectMovementSummary(
      movement_type,
      direction,
      total_movements,
      total_quantity
    )
  }

  /**
   * valuation_cents and lot_qty come back as doubles from the SUM. any_estimated and
   * last_cost_cents are integers, and each defaults to 0.
   */
  public fun <T : Any> selectLotValuation(
    categoryId: String?,
    mapper: (
      product_id: String,
      product_name: String,
      sku: String,
      base_unit: String,
      current_stock: Double,
      category_name: String,
      valuation_cents: Double,
      lot_qty: Double,
      any_estimated: Long,
      last_cost_cents: Long,
    ) -> T,
  ): Query<T> = SelectLotValuationQuery(categoryId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!
    )
  }

  public fun selectLotValuation(categoryId: String?): Query<SelectLotValuation> =
      selectLotValuation(categoryId) { product_id, product_name, sku, base_unit, current_stock,
      category_name, valuation_cents, lot_qty, any_estimated, last_cost_cents ->
    SelectLotValuation(
      product_id,
      product_name,
      sku,
      base_unit,
      current_stock,
      category_name,
      valuation_cents,
      lot_qty,
      any_estimated,
      last_cost_cents
    )
  }

  /**
   * Holds categoryId and search so each re-execution binds the same filters.
   */
  private inner class SelectStockStatusQuery<out T : Any>(
    public val categoryId: String?,
    public val search: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // These are the four tables the SELECT reads, so a change to any of them notifies listeners
      // and triggers a re-query.
      driver.addListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", listener = listener)
    }

    /**
     * The identifier is null because the SQL text differs by categoryId ("IS ?" versus "= ?"), so
     * one cached statement could not serve both forms. With categoryId null, "? IS NULL" is true
     * and every active product passes. Search is matched case-insensitively as a substring of name
     * or sku: "ab" matches "Cabbage". A product without a stock-level row shows stock 0.0. A
     * product with no category gets '' for both category columns. If several categories are
     * linked, the LIMIT 1 subqueries each take one row without an ORDER BY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT p.id AS product_id, p.name AS product_name, p.sku AS sku, p.base_unit AS base_unit,
    |       COALESCE(sl.quantity, 0.0) AS current_stock,
    |       COALESCE(sl.minimum_stock, p.min_stock) AS minimum_stock,
    |       sl.last_movement_at AS last_movement_at,
    |       sl.last_movement_type AS last_movement_type,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = p.id LIMIT 1), '') AS category_name,
    |       COALESCE((SELECT pc.category_id FROM cached_product_category pc
    |           WHERE pc.product_id = p.id LIMIT 1), '') AS category_id
    |FROM cached_product p
    |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
    |WHERE p.is_active = 1
    |  AND (? IS NULL OR p.id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId ==
        null) "IS" else "=" } ?))
    |  AND (? IS NULL OR LOWER(p.name) LIKE '%' || LOWER(?) || '%' OR LOWER(p.sku) LIKE '%' || LOWER(?) || '%')
    |ORDER BY p.name ASC
    """.trimMargin(), mapper, 5) {
      // There are five placeholders in text order: categoryId twice (null test and comparison),
      // then search three times (null test, name, sku). This count must match the 5 passed above.
      bindString(0, categoryId)
      bindString(1, categoryId)
      bindString(2, search)
      bindString(3, search)
      bindString(4, search)
    }

    override fun toString(): String = "InventoryReport.sq:selectStockStatus"
  }

  private inner class SelectMovementSummaryQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * The SQL never varies, so it uses a fixed identifier. Both bounds are inclusive and compared
     * against created_at as bound strings, so the caller's format must sort like the stored
     * values. Groups come out with the most frequent first, and a range with no movements returns
     * no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(798630813, """
    |SELECT movement_type AS movement_type, direction AS direction,
    |       COUNT(*) AS total_movements, COALESCE(SUM(quantity_base), 0.0) AS total_quantity
    |FROM inventory_movement
    |WHERE created_at >= ? AND created_at <= ?
    |GROUP BY movement_type, direction
    |ORDER BY total_movements DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "InventoryReport.sq:selectMovementSummary"
  }

  /**
   * Also listens on the lot and purchase tables, because valuation and last cost are derived from
   * them.
   */
  private inner class SelectLotValuationQuery<out T : Any>(
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", "inventory_lot", "purchase_item", "purchase", listener =
          listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", "inventory_lot", "purchase_item", "purchase", listener =
          listener)
    }

    /**
     * Only active products with stock above 0 appear. Lots are left-joined with quantity_remaining
     * above 0 and grouped per product. valuation_cents sums remaining × unit cost: lots of 3 at
     * 100 and 2 at 150 give 600, with lot_qty 5. any_estimated is 1 if any joined lot has
     * cost_is_estimated set. last_cost_cents takes the newest PARTIAL or COMPLETE purchase line
     * and scales it per base unit. For example, 1200 cents per box with 2 boxes expected, equal to
     * 24 base units, gives 1200×2/24 = 100. It is 0 when no such purchase exists.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT p.id AS product_id, p.name AS product_name, p.sku AS sku, p.base_unit AS base_unit,
    |       COALESCE(sl.quantity, 0.0) AS current_stock,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = p.id LIMIT 1), '') AS category_name,
    |       COALESCE(SUM(l.quantity_remaining * l.unit_cost_cents), 0.0) AS valuation_cents,
    |       COALESCE(SUM(l.quantity_remaining), 0.0) AS lot_qty,
    |       COALESCE(MAX(l.cost_is_estimated), 0) AS any_estimated,
    |       -- B8: último costo de compra, para degradar cuando el producto tiene stock pero SIN lotes. Se
    |       -- convierte a unidad BASE (÷ factor = quantity_expected_base / expected_quantity) porque el
    |       -- consumidor lo multiplica por current_stock (base); así habla el mismo idioma que los lotes FIFO.
    |       COALESCE((SELECT CAST(ROUND(CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
    |               THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
    |               ELSE pi.unit_cost_cents END) AS INTEGER) FROM purchase_item pi
    |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
    |           WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')
    |           ORDER BY pur.purchase_date DESC LIMIT 1), 0) AS last_cost_cents
    |FROM cached_product p
    |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
    |LEFT JOIN inventory_lot l ON l.product_id = p.id AND l.quantity_remaining > 0
    |WHERE p.is_active = 1 AND COALESCE(sl.quantity, 0.0) > 0
    |  AND (? IS NULL OR p.id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId ==
        null) "IS" else "=" } ?))
    |GROUP BY p.id
    |ORDER BY p.name ASC
    """.trimMargin(), mapper, 2) {
      // The two placeholders are the category null test and comparison, mirroring the stock-status
      // query's filter.
      bindString(0, categoryId)
      bindString(1, categoryId)
    }

    override fun toString(): String = "InventoryReport.sq:selectLotValuation"
  }
}
