/*
 * Wraps a SqlDriver with typed reads and writes for the quick-sale screen: pinned products,
 * numbered button slots, product search and best sellers. Read methods return Query objects whose
 * mappers turn each cursor row into a caller-supplied type, and overloads fill the row classes
 * instead. Every write runs one statement, then notifies listeners of the table it changed, so
 * live queries that read that table re-run. Parameterised reads are inner classes that register
 * listeners on the tables their SQL reads and bind arguments in placeholder order.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of the writes
 * below, such as clearing and re-pinning, into one transaction.
 */
class QuickSaleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  
  /**
   * IDs de los productos fijados en venta rápida.
   */
  public fun pinnedIds(): Query<String> = Query(1782335326,
      arrayOf("quick_sale_pin"), driver, "QuickSale.sq", "pinnedIds",
      "SELECT product_id FROM quick_sale_pin") { cursor ->
    cursor.getString(0)!!
  }
  
  /**
   * COALESCE turns the NULL that MAX gives on an empty table into 0, so the non-null getLong
   * cannot fail; with pins at positions 1, 4 and 2 the result is 4.
   */
  public fun maxPinPosition(): Query<Long> = Query(-485593860, arrayOf("quick_sale_pin"), driver,
      "QuickSale.sq", "maxPinPosition",
      "SELECT COALESCE(MAX(position), 0) AS max_pos FROM quick_sale_pin") { cursor ->
    cursor.getLong(0)!!
  }
  
  /**
   * Producto asignado a cada botón, ordenado por slot.
   */
  public fun slots(): Query<String> = Query(-39206701, arrayOf("quick_sale_slot"), driver,
      "QuickSale.sq", "slots",
      "SELECT product_id FROM quick_sale_slot ORDER BY slot ASC") { cursor ->
    cursor.getString(0)!!
  }
  
  /**
   * Productos fijados y activos, enriquecidos con nombre, precio base (tramo de
   * menor cantidad mínima) y stock actual del cache local.
   */
  public fun <T : Any> pinnedProducts(mapper: (
    product_id: String,
    name: String,
    sku: String,
    base_unit: String,
    sells_by_weight: Long,
    base_price: Double,
    stock: Double,
  ) -> T): Query<T> = Query(509843582, arrayOf(
    "cached_product",
    "cached_price_tier",
    "cached_stock_level",
    "quick_sale_pin"
  ), driver, "QuickSale.sq", "pinnedProducts", """
      |SELECT p.id AS product_id,
      |       p.name AS name,
      |       p.sku AS sku,
      |       p.base_unit AS base_unit,
      |       p.sells_by_weight AS sells_by_weight,
      |       (SELECT t.price_per_unit FROM cached_price_tier t
      |            WHERE t.product_id = p.id ORDER BY t.min_quantity ASC LIMIT 1) AS base_price,
      |       COALESCE(sl.quantity, 0.0) AS stock
      |FROM quick_sale_pin q
      |INNER JOIN cached_product p ON p.id = q.product_id
      |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
      |WHERE p.is_active = 1
      |ORDER BY q.position ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!
    )
  }
  
  /**
   * Same query, with each row packed into PinnedProducts in column order.
   */
  public fun pinnedProducts(): Query<PinnedProducts> = pinnedProducts { product_id, name, sku,
      base_unit, sells_by_weight, base_price, stock ->
    PinnedProducts(
      product_id,
      name,
      sku,
      base_unit,
      sells_by_weight,
      base_price,
      stock
    )
  }
  
  /**
   * Top N productos activos por unidades vendidas en ventas completadas de una
   * sucursal, opcionalmente filtradas por caja.
   */
  public fun <T : Any> topSoldProducts(
    branchId: String,
    registerId: String?,
    limit: Long,
    mapper: (
      product_id: String,
      name: String,
      sku: String,
      base_unit: String,
      sells_by_weight: Long,
      base_price: Double,
      stock: Double,
      units_sold: Double?,
    ) -> T,
  ): Query<T> = TopSoldProductsQuery(branchId, registerId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)
    )
  }
  
  public fun topSoldProducts(
    branchId: String,
    registerId: String?,
    limit: Long,
  ): Query<TopSoldProducts> = topSoldProducts(branchId, registerId, limit) { product_id, name, sku,
      base_unit, sells_by_weight, base_price, stock, units_sold ->
    TopSoldProducts(
      product_id,
      name,
      sku,
      base_unit,
      sells_by_weight,
      base_price,
      stock,
      units_sold
    )
  }
  
  /**
   * Búsqueda de productos activos por nombre o SKU, ordenados por nombre.
   * Una búsqueda vacía devuelve todos, hasta `limit` resultados.
   */
  public fun <T : Any> searchCandidates(
    query: String,
    limit: Long,
    mapper: (
      product_id: String,
      name: String,
      sku: String,
      base_unit: String,
      sells_by_weight: Long,
      base_price: Double,
      stock: Double,
    ) -> T,
  ): Query<T> = SearchCandidatesQuery(query, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!
    )
  }
  
  public fun searchCandidates(query: String, limit: Long): Query<SearchCandidates> =
      searchCandidates(query, limit) { product_id, name, sku, base_unit, sells_by_weight, base_price,
      stock ->
    SearchCandidates(
      product_id,
      name,
      sku,
      base_unit,
      sells_by_weight,
      base_price,
      stock
    )
  }
  
  /**
   * If the new row clashes with a uniqueness constraint on quick_sale_pin, the old row is replaced
   * instead of the insert failing.
   */
  public fun pin(product_id: String, position: Long): QueryResult<Long> {
    val result = driver.execute(1801071539,
        """INSERT OR REPLACE INTO quick_sale_pin(product_id, position) VALUES (?, ?)""",
        2) {
          bindString(0, product_id)
          bindLong(1, position)
        }
    // Notifying after the execute lets pinnedIds, maxPinPosition and pinnedProducts, which all
    // listen on quick_sale_pin, re-run and see the change; without it they would stay stale.
    notifyQueries(1801071539) { emit ->
      emit("quick_sale_pin")
    }
    return result
  }
  
  /**
   * Unpinning a product that is not pinned matches no row and changes nothing.
   */
  public fun unpin(product_id: String): QueryResult<Long> {
    val result = driver.execute(-37299462, """DELETE FROM quick_sale_pin WHERE product_id = ?""",
        1) {
          bindString(0, product_id)
        }
    notifyQueries(-37299462) { emit ->
      emit("quick_sale_pin")
    }
    return result
  }
  
  /**
   * Empties the pin table; listeners are notified even if it was already empty.
   */
  public fun clearPins(): QueryResult<Long> {
    val result = driver.execute(684566793, """DELETE FROM quick_sale_pin""", 0)
    notifyQueries(684566793) { emit ->
      emit("quick_sale_pin")
    }
    return result
  }
  
  /**
   * Same replace-on-conflict write as pin, but on quick_sale_slot, and only that table's listeners
   * are notified, so slots re-runs while the pin queries do not.
   */
  public fun setSlot(product_id: String, slot: Long): QueryResult<Long> {
    val result = driver.execute(780293278,
        """INSERT OR REPLACE INTO quick_sale_slot(product_id, slot) VALUES (?, ?)""",
        2) {
          bindString(0, product_id)
          bindLong(1, slot)
        }
    notifyQueries(780293278) { emit ->
      emit("quick_sale_slot")
    }
    return result
  }
  
  /**
   * Removes every slot assignment, so slots then returns an empty list.
   */
  public fun clearSlots(): QueryResult<Long> {
    val result = driver.execute(-250404854, """DELETE FROM quick_sale_slot""", 0)
    notifyQueries(-250404854) { emit ->
      emit("quick_sale_slot")
    }
    return result
  }
  
  /**
   * Keeps query and limit so execute can bind them on each run; its listeners cover the three
   * tables the search SQL reads, not quick_sale_pin.
   */
  private inner class SearchCandidatesQuery<out T : Any>(
    public val query: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", "cached_price_tier", "cached_stock_level",
          listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", "cached_price_tier", "cached_stock_level",
          listener = listener)
    }
    
    /**
     * An active product is returned when the search text is empty or occurs inside its name or
     * SKU, e.g. "AB" matches the SKU "XAB-1" through '%AB%'. base_price comes from the tier with
     * the smallest min_quantity, and stock falls back to 0.0 when there is no stock row. Rows are
     * sorted by name and cut at limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(444846522, """
    |SELECT p.id AS product_id,
    |       p.name AS name,
    |       p.sku AS sku,
    |       p.base_unit AS base_unit,
    |       p.sells_by_weight AS sells_by_weight,
    |       (SELECT t.price_per_unit FROM cached_price_tier t
    |            WHERE t.product_id = p.id ORDER BY t.min_quantity ASC LIMIT 1) AS base_price,
    |       COALESCE(sl.quantity, 0.0) AS stock
    |FROM cached_product p
    |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
    |WHERE p.is_active = 1
    |  AND (? = '' OR p.name LIKE '%' || ? || '%' OR p.sku LIKE '%' || ? || '%')
    |ORDER BY p.name ASC
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      // The search text is bound three times because the empty check and both LIKE patterns each
      // have their own placeholder; limit fills the last one.
      bindString(0, query)
      bindString(1, query)
      bindString(2, query)
      bindLong(3, limit)
    }
    
    override fun toString(): String = "QuickSale.sq:searchCandidates"
  }
  
  /**
   * Holds the branch, the optional register and the limit for binding. It also listens on sale and
   * sale_item, so writes to those tables that notify refresh the ranking.
   */
  private inner class TopSoldProductsQuery<out T : Any>(
    public val branchId: String,
    public val registerId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", "cached_price_tier", "cached_stock_level", "sale_item",
          "sale", listener = listener)
    }
    
    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", "cached_price_tier", "cached_stock_level", "sale_item",
          "sale", listener = listener)
    }
    
    /**
     * The SQL text changes with registerId: a null register writes IS and a non-null one writes =,
     * and the identifier argument is null. Rows are grouped per product, and units_sold sums
     * quantity_in_base over the branch's completed sales, e.g. sale lines of 2 and 3.5 give 5.5.
     * The highest totals come first, cut at limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT p.id AS product_id,
    |       p.name AS name,
    |       p.sku AS sku,
    |       p.base_unit AS base_unit,
    |       p.sells_by_weight AS sells_by_weight,
    |       (SELECT t.price_per_unit FROM cached_price_tier t
    |            WHERE t.product_id = p.id ORDER BY t.min_quantity ASC LIMIT 1) AS base_price,
    |       COALESCE(stk.quantity, 0.0) AS stock,
    |       SUM(si.quantity_in_base) AS units_sold
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |INNER JOIN cached_product p ON p.id = si.product_id
    |LEFT JOIN cached_stock_level stk ON stk.product_id = p.id
    |WHERE s.status = 'COMPLETED'
    |  AND s.branch_id = ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND p.is_active = 1
    |GROUP BY p.id
    |ORDER BY units_sold DESC
    |LIMIT ?
    """.trimMargin(), mapper, 4) {
      bindString(0, branchId)
      // When registerId is null the first placeholder makes the register test true, so sales from
      // every register count; otherwise only rows whose register_id equals it pass. The value
      // fills two placeholders, hence the two binds.
      bindString(1, registerId)
      bindString(2, registerId)
      bindLong(3, limit)
    }
    
    override fun toString(): String = "QuickSale.sq:topSoldProducts"
  }
}
