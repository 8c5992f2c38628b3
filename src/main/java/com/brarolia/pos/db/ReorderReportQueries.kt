/*
 * Builds the reorder report: one row per active product with current and minimum stock, units sold
 * since a cutoff, the latest supplier and the latest cost per base unit. The generic selectReorder
 * wraps a SelectReorderQuery, whose execute runs the SQL and passes each cursor row to the
 * caller's mapper; the other overload maps rows into SelectReorder. Listeners are registered on
 * all seven tables the SQL reads, so an observed query re-runs when any of them changes.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ReorderReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor columns are read by position, so the mapper's parameter order must match the SELECT
   * list. The SQL COALESCEs the computed columns to 0 or an empty string, but not the four product
   * columns, so a null there throws at !!.
   */
  public fun <T : Any> selectReorder(
    sinceIso: String,
    categoryId: String?,
    mapper: (
      product_id: String,
      product_name: String,
      sku: String,
      base_unit: String,
      current_stock: Double,
      minimum_stock: Double,
      units_sold: Double,
      supplier_name: String,
      last_cost_cents: Long,
    ) -> T,
  ): Query<T> = SelectReorderQuery(sinceIso, categoryId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectReorder(sinceIso: String, categoryId: String?): Query<SelectReorder> =
      selectReorder(sinceIso, categoryId) { product_id, product_name, sku, base_unit,
      current_stock, minimum_stock, units_sold, supplier_name, last_cost_cents ->
    SelectReorder(
      product_id,
      product_name,
      sku,
      base_unit,
      current_stock,
      minimum_stock,
      units_sold,
      supplier_name,
      last_cost_cents
    )
  }

  /**
   * salesFrom is compared as text with sale.created_at, so the date filter only works when both
   * use the same sortable ISO format.
   */
  private inner class SelectReorderQuery<out T : Any>(
    public val salesFrom: String,
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      // This list must name every table the SQL reads and must match the list in removeListener.
      driver.addListener("cached_product", "cached_stock_level", "sale_item", "sale", "purchase",
          "purchase_item", "cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_product", "cached_stock_level", "sale_item", "sale", "purchase",
          "purchase_item", "cached_product_category", listener = listener)
    }

    /**
     * Units sold counts only COMPLETED sales on or after the cutoff. The supplier comes from the
     * newest purchase of any status, while the cost comes only from PARTIAL or COMPLETE purchases.
     * Example: 1200 cents per bundle, with expected_quantity 2 and quantity_expected_base 24,
     * gives 1200 × 2 / 24 = 100 cents per base unit. The final 3 is the placeholder count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT p.id AS product_id, p.name AS product_name, p.sku AS sku, p.base_unit AS base_unit,
    |       COALESCE(sl.quantity, 0.0) AS current_stock,
    |       COALESCE(sl.minimum_stock, p.min_stock) AS minimum_stock,
    |       COALESCE((SELECT SUM(si.quantity_in_base) FROM sale_item si
    |           JOIN sale s ON s.id = si.sale_id
    |           WHERE si.product_id = p.id AND s.status = 'COMPLETED' AND s.created_at >= ?), 0.0) AS units_sold,
    |       COALESCE((SELECT pur.supplier_name FROM purchase_item pi
    |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
    |           WHERE pi.product_id = p.id ORDER BY pur.purchase_date DESC LIMIT 1), '') AS supplier_name,
    |       -- Costo por unidad BASE (÷ factor = quantity_expected_base / expected_quantity): la cantidad
    |       -- sugerida se calcula en unidad base (ROP y stock son base), y el consumidor hace
    |       -- estimatedCost = suggestedQty(base) × last_cost_cents, así que el costo DEBE ser por unidad base
    |       -- (si no, un producto comprado por bulto infla el costo estimado ×factor).
    |       COALESCE((SELECT CAST(ROUND(CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
    |               THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
    |               ELSE pi.unit_cost_cents END) AS INTEGER) FROM purchase_item pi
    |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
    |           WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')
    |           ORDER BY pur.purchase_date DESC LIMIT 1), 0) AS last_cost_cents
    |FROM cached_product p
    |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
    |WHERE p.is_active = 1
    |  AND (? IS NULL OR p.id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
    |ORDER BY p.name ASC
    """.trimMargin(), mapper, 3) {
      bindString(0, salesFrom)
      // categoryId fills both remaining slots. When it is null, ? IS NULL is true and every active
      // product passes. When it has a value, that test fails and the = comparison keeps only that
      // category's products.
      bindString(1, categoryId)
      bindString(2, categoryId)
    }

    override fun toString(): String = "ReorderReport.sq:selectReorder"
  }
}
