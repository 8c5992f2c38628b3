/*
 * Builds the SQL behind a dead-stock report: active products with stock on hand whose last
 * completed sale and last stock movement both fall before a cutoff. A companion query gives the
 * total inventory value, optionally for one category. Each public method wraps a private Query
 * subclass that holds the bound arguments, runs the SQL through the shared driver and registers
 * listeners on every table the SQL reads, so observers re-run when any of them changes. Both
 * queries filter by category the same way: a null category id means all products.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DeadStockReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads cursor columns by position, so the mapper's argument order must match the SELECT list;
   * only last_movement_at and last_sale_at may be null, because every other column is NOT NULL or
   * wrapped in COALESCE.
   */
  public fun <T : Any> selectDeadStock(
    categoryId: String?,
    cutoff: String,
    mapper: (
      product_id: String,
      product_name: String,
      sku: String,
      base_unit: String,
      current_stock: Double,
      last_movement_at: String?,
      category_name: String,
      last_sale_at: String?,
      last_cost_cents: Long,
      lot_value_cents: Double,
    ) -> T,
  ): Query<T> = SelectDeadStockQuery(categoryId, cutoff) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getDouble(9)!!
    )
  }

  /**
   * Same query, mapping each row straight into SelectDeadStock.
   */
  public fun selectDeadStock(categoryId: String?, cutoff: String): Query<SelectDeadStock> =
      selectDeadStock(categoryId, cutoff) { product_id, product_name, sku, base_unit, current_stock,
      last_movement_at, category_name, last_sale_at, last_cost_cents, lot_value_cents ->
    SelectDeadStock(
      product_id,
      product_name,
      sku,
      base_unit,
      current_stock,
      last_movement_at,
      category_name,
      last_sale_at,
      last_cost_cents,
      lot_value_cents
    )
  }

  /**
   * The SQL wraps its SUM in COALESCE(…, 0.0), so an empty match yields 0.0 rather than null and
   * the non-null read holds.
   */
  public fun totalInventoryValue(categoryId: String?): Query<Double> =
      TotalInventoryValueQuery(categoryId) { cursor ->
    cursor.getDouble(0)!!
  }

  private inner class SelectDeadStockQuery<out T : Any>(
    public val categoryId: String?,
    public val cutoff: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The table list must cover every table the SQL reads, or edits to an omitted table would
     * leave the report stale.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", "sale", "sale_item", "purchase_item", "purchase",
          "inventory_lot", listener = listener)
    }

    /**
     * Must name the same tables as addListener so the listener is fully detached.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_product", "cached_stock_level", "cached_category",
          "cached_product_category", "sale", "sale_item", "purchase_item", "purchase",
          "inventory_lot", listener = listener)
    }

    /**
     * The SQL text switches between IS and = depending on categoryId, so no fixed statement
     * identifier is passed. last_cost_cents converts the latest PARTIAL or COMPLETE purchase cost
     * to a per-base-unit cost. For example, 12000 cents for 2 bulk units received as 50 base units
     * gives 12000 × 2 / 50 = 480 cents. When either quantity is not positive, it keeps the raw
     * unit cost. Timestamps are compared as text, and a missing sale or movement is coalesced to
     * '' so that it passes the cutoff.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT p.id AS product_id, p.name AS product_name, p.sku AS sku, p.base_unit AS base_unit,
      |       COALESCE(sl.quantity, 0.0) AS current_stock,
      |       sl.last_movement_at AS last_movement_at,
      |       COALESCE((SELECT c.name FROM cached_product_category pc
      |           JOIN cached_category c ON c.id = pc.category_id
      |           WHERE pc.product_id = p.id LIMIT 1), '') AS category_name,
      |       (SELECT MAX(s.created_at) FROM sale_item si
      |           JOIN sale s ON s.id = si.sale_id
      |           WHERE si.product_id = p.id AND s.status = 'COMPLETED') AS last_sale_at,
      |       -- Costo por unidad BASE: unit_cost_cents se captura por unidad de COMPRA (ej. $120/bulto);
      |       -- ÷ factor (= quantity_expected_base / expected_quantity) para no inflar la valuación ×factor.
      |       -- Mismo criterio que `costPerBaseCents` y el lote FIFO. Kotlin multiplica esto por current_stock (base).
      |       COALESCE((SELECT CAST(ROUND(CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
      |               THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
      |               ELSE pi.unit_cost_cents END) AS INTEGER) FROM purchase_item pi
      |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
      |           WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')
      |           ORDER BY pur.purchase_date DESC LIMIT 1), 0) AS last_cost_cents,
      |       COALESCE((SELECT SUM(l.quantity_remaining * l.unit_cost_cents) FROM inventory_lot l
      |           WHERE l.product_id = p.id AND l.quantity_remaining > 0), 0.0) AS lot_value_cents
      |FROM cached_product p
      |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
      |WHERE p.is_active = 1 AND COALESCE(sl.quantity, 0.0) > 0
      |  AND (? IS NULL OR p.id IN (
      |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
      |  AND COALESCE((SELECT MAX(s.created_at) FROM sale_item si
      |        JOIN sale s ON s.id = si.sale_id
      |        WHERE si.product_id = p.id AND s.status = 'COMPLETED'), '') < ?
      |  -- B9: piso de antigüedad — un producto recién dado de alta / recién recibido (último movimiento
      |  -- reciente) NO es "muerto" aunque nunca se haya vendido; su último movimiento debe ser viejo también.
      |  AND COALESCE(sl.last_movement_at, '') < ?
      |ORDER BY p.name ASC
      """.trimMargin(),
      mapper = mapper,
      parameters = 4
    ) {
      // Placeholder order: two category slots, then the cutoff for the sale date and the cutoff
      // for the last movement; reordering these binds silently changes the filter.
      bindString(0, categoryId)
      bindString(1, categoryId)
      bindString(2, cutoff)
      bindString(3, cutoff)
    }

    /**
     * Label used when the query is printed or logged.
     */
    override fun toString(): String = "DeadStockReport.sq:selectDeadStock"
  }

  /**
   * Sums the value of every active, in-stock product that matches the optional category into one
   * cents figure.
   */
  private inner class TotalInventoryValueQuery<out T : Any>(
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Unlike the dead-stock query, this one reads no sale tables, so sales alone do not trigger
     * it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", "cached_stock_level", "purchase_item", "purchase",
          "cached_product", "cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", "cached_stock_level", "purchase_item", "purchase",
          "cached_product", "cached_product_category", listener = listener)
    }

    /**
     * For each product, the value of its remaining lots is used when any lot quantity is left.
     * Otherwise the value is stock × latest base-unit cost; for example, 10 units × 480 cents =
     * 4800 cents. A product with neither lots nor purchases contributes 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """
      |SELECT COALESCE(SUM(
      |    -- Fallback stock × último costo: el costo se convierte a unidad BASE (÷ factor) antes de multiplicar
      |    -- por sl.quantity (base), coherente con la rama de lotes (que ya guarda costo por unidad base).
      |    CASE WHEN lot.lot_qty > 0.0 THEN lot.lot_value
      |         ELSE COALESCE(sl.quantity, 0.0) * COALESCE((
      |              SELECT CAST(ROUND(CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
      |                  THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
      |                  ELSE pi.unit_cost_cents END) AS INTEGER) FROM purchase_item pi
      |              INNER JOIN purchase pur ON pur.id = pi.purchase_id
      |              WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')
      |              ORDER BY pur.purchase_date DESC LIMIT 1), 0)
      |    END), 0.0) AS total_cents
      |FROM cached_product p
      |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
      |LEFT JOIN (SELECT product_id, SUM(quantity_remaining) AS lot_qty,
      |                  SUM(quantity_remaining * unit_cost_cents) AS lot_value
      |           FROM inventory_lot WHERE quantity_remaining > 0 GROUP BY product_id) lot ON lot.product_id = p.id
      |WHERE p.is_active = 1 AND COALESCE(sl.quantity, 0.0) > 0
      |  AND (? IS NULL OR p.id IN (
      |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
      """.trimMargin(),
      mapper = mapper,
      parameters = 2
    ) {
      // Both slots take categoryId: the first is the IS NULL check, the second the category match.
      bindString(0, categoryId)
      bindString(1, categoryId)
    }

    /**
     * Label used when the query is printed or logged.
     */
    override fun toString(): String = "DeadStockReport.sq:totalInventoryValue"
  }
}
