/*
 * Runs two read-only SQLDelight queries for profit reporting. One joins lot consumption records to
 * completed sales, their sale items, the consumed lot and the movement that created that lot,
 * filtered by a date range and an optional text term. The other gives every cached product one
 * category name and its latest supplier name, with fallback labels. Each query has a generic
 * overload that hands cursor columns to a mapper and a convenience overload that builds a data
 * class. Listeners on the tables each query reads are notified when those tables change.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ProfitReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives columns 0..21 in SELECT order. Columns read with !! throw if SQL returns
   * null. The nullable ones come from nullable consumption fields or from the LEFT JOINs. For
   * example, a consumption whose lot_id is null matches no lot, so indices 15 through 21 all
   * arrive as null.
   */
  public fun <T : Any> selectSaleAllocations(
    date_from: String,
    date_to: String,
    term: String?,
    mapper: (
      allocation_id: String,
      lot_id: String?,
      product_id: String,
      sale_id: String?,
      sale_item_id: String?,
      qty_consumed: Double,
      unit_cost_cents: Long,
      is_estimated: Long,
      consumed_at: String,
      sale_created_at: String,
      product_name: String,
      sku: String,
      line_total_cents: Long,
      line_discount_cents: Long,
      quantity_in_base: Double,
      lot_source_type: String?,
      lot_received_at: String?,
      lot_unit_cost_cents: Long?,
      lot_remaining: Double?,
      lot_cost_is_estimated: Long?,
      lot_source_ref: String?,
      lot_source_folio: String?,
    ) -> T,
  ): Query<T> = SelectSaleAllocationsQuery(date_from, date_to, term) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getDouble(14)!!,
      cursor.getString(15),
      cursor.getString(16),
      cursor.getLong(17),
      cursor.getDouble(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
    )
  }

  /**
   * Passes every column, in the same order, straight into SelectSaleAllocations.
   */
  public fun selectSaleAllocations(
    date_from: String,
    date_to: String,
    term: String?,
  ): Query<SelectSaleAllocations> = selectSaleAllocations(date_from, date_to, term) { allocation_id, lot_id, product_id, sale_id, sale_item_id, qty_consumed, unit_cost_cents, is_estimated, consumed_at, sale_created_at, product_name, sku, line_total_cents, line_discount_cents, quantity_in_base, lot_source_type, lot_received_at, lot_unit_cost_cents, lot_remaining, lot_cost_is_estimated, lot_source_ref, lot_source_folio ->
    SelectSaleAllocations(
      allocation_id,
      lot_id,
      product_id,
      sale_id,
      sale_item_id,
      qty_consumed,
      unit_cost_cents,
      is_estimated,
      consumed_at,
      sale_created_at,
      product_name,
      sku,
      line_total_cents,
      line_discount_cents,
      quantity_in_base,
      lot_source_type,
      lot_received_at,
      lot_unit_cost_cents,
      lot_remaining,
      lot_cost_is_estimated,
      lot_source_ref,
      lot_source_folio,
    )
  }

  /**
   * The category comes from whichever linked row SQLite returns first, because LIMIT 1 has no
   * ORDER BY. The supplier comes from the purchase with the greatest purchase_date. Both fall back
   * to fixed labels, so columns 1 and 2 are never null and the !! reads hold. The five table names
   * tell the Query which tables' changes to listen for.
   */
  public fun <T : Any> profitProductMeta(mapper: (
    product_id: String,
    category_name: String,
    supplier_name: String,
  ) -> T): Query<T> = Query(-1_084_580_278, arrayOf("cached_product", "cached_category", "cached_product_category", "purchase", "purchase_item"), driver, "ProfitReport.sq", "profitProductMeta",
      """
      |SELECT p.id AS product_id,
      |       COALESCE((SELECT c.name FROM cached_product_category pc
      |           JOIN cached_category c ON c.id = pc.category_id
      |           WHERE pc.product_id = p.id LIMIT 1), '(Sin categoría)') AS category_name,
      |       COALESCE((SELECT pur.supplier_name FROM purchase_item pi
      |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
      |           WHERE pi.product_id = p.id ORDER BY pur.purchase_date DESC LIMIT 1), '(Sin proveedor)') AS supplier_name
      |FROM cached_product p
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun profitProductMeta(): Query<ProfitProductMeta> = profitProductMeta { product_id,
      category_name, supplier_name ->
    ProfitProductMeta(
      product_id,
      category_name,
      supplier_name
    )
  }

  /**
   * Holds the three values bound into the SQL. Unlike the meta query, it registers listeners
   * itself.
   */
  private inner class SelectSaleAllocationsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    public val search: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Lists the five tables the SQL reads, so a change to any of them notifies the listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", "sale", "sale_item", "inventory_lot",
          "inventory_movement", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener stays attached to some of them.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", "sale", "sale_item", "inventory_lot",
          "inventory_movement", listener = listener)
    }

    /**
     * Keeps consumptions that either have no movement or whose movement is of type SALE or RETURN,
     * and only for COMPLETED sales. The INNER JOIN on sale_item drops rows whose sale_item_id is
     * null or unmatched. The created_at bounds are inclusive string comparisons, so a date_to
     * without a time part sorts before any timestamp on that same day that has one, and such rows
     * are excluded. Rows are ordered by product name, then lot received_at, then consumed_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-857_776_438,
        """
        |SELECT lc.id AS allocation_id,
        |       lc.lot_id AS lot_id,
        |       lc.product_id AS product_id,
        |       lc.sale_id AS sale_id,
        |       lc.sale_item_id AS sale_item_id,
        |       lc.quantity AS qty_consumed,
        |       lc.unit_cost_cents AS unit_cost_cents,
        |       lc.is_estimated AS is_estimated,
        |       lc.consumed_at AS consumed_at,
        |       s.created_at AS sale_created_at,
        |       si.product_name AS product_name,
        |       si.sku AS sku,
        |       si.line_total_cents AS line_total_cents,
        |       si.line_discount_cents AS line_discount_cents,
        |       si.quantity_in_base AS quantity_in_base,
        |       lot.source_type AS lot_source_type,
        |       lot.received_at AS lot_received_at,
        |       lot.unit_cost_cents AS lot_unit_cost_cents,
        |       lot.quantity_remaining AS lot_remaining,
        |       lot.cost_is_estimated AS lot_cost_is_estimated,
        |       srcm.reference AS lot_source_ref,
        |       srcm.folio AS lot_source_folio
        |FROM lot_consumption lc
        |LEFT JOIN inventory_movement m ON m.id = lc.movement_id
        |INNER JOIN sale_item si ON si.id = lc.sale_item_id
        |INNER JOIN sale s ON s.id = si.sale_id
        |LEFT JOIN inventory_lot lot ON lot.id = lc.lot_id
        |LEFT JOIN inventory_movement srcm ON srcm.id = lot.source_movement_id
        |WHERE (lc.movement_id IS NULL OR m.movement_type IN ('SALE', 'RETURN'))
        |  AND s.status = 'COMPLETED'
        |  AND s.created_at >= ? AND s.created_at <= ?
        |  AND (? IS NULL
        |       OR LOWER(si.product_name) LIKE '%' || LOWER(?) || '%'
        |       OR LOWER(si.sku) LIKE '%' || LOWER(?) || '%')
        |ORDER BY si.product_name ASC, lot.received_at ASC, lc.consumed_at ASC
        """.trimMargin(), mapper, 5) {
      // Placeholders 0 and 1 are the lower and upper created_at bounds.
      bindString(0, dateFrom)
      bindString(1, dateTo)
      // The search value fills three placeholders. When it is null, `? IS NULL` is true and the
      // text filter is off. Otherwise it is a substring match on the lowercased name or sku. For
      // example, "ab" matches the sku "XAB-1".
      bindString(2, search)
      bindString(3, search)
      bindString(4, search)
    }

    /**
     * Names the query by its .sq file and label.
     */
    override fun toString(): String = "ProfitReport.sq:selectSaleAllocations"
  }
}
