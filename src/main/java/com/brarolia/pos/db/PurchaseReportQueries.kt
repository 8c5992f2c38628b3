/*
 * Reads purchase, sales, stock and inventory-movement figures for reports from the local SQLite
 * database through a SqlDriver. Each report has a generic method that turns cursor columns into
 * any T through a mapper, and an overload that uses it to build a fixed row type. Queries with
 * parameters are inner Query subclasses that keep their arguments. Their execute binds those
 * arguments in placeholder order, and addListener/removeListener tie a live query to the tables
 * its SQL reads, so a change to those tables can refresh it. Purchase reports count only purchases
 * with status PARTIAL or COMPLETE, and the optional supplier and category filters drop out when
 * their argument is null.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl over the given driver, so the transaction helpers come from the base
 * class and every query method and inner query class reads through the same driver.
 */
public class PurchaseReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0–8 in SELECT order. Only product_id and category_name use !!,
   * because product_id is the group key and category_name is wrapped in COALESCE with ''. The rest
   * may be null, for example product_name when neither the catalog nor any line has a usable name.
   */
  public fun <T : Any> selectPurchaseSummary(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
    categoryId: String?,
    limit: Long,
    offset: Long,
    mapper: (
      product_id: String,
      product_name: String?,
      sku: String?,
      category_name: String,
      supplier_name: String?,
      total_qty: Double?,
      total_cost_cents: Long?,
      avg_cost_cents: Long?,
      last_purchase_date: String?,
    ) -> T,
  ): Query<T> = SelectPurchaseSummaryQuery(dateFrom, dateTo, supplierId, categoryId, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getDouble(5),
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  /**
   * Runs the same query and passes every column unchanged into a SelectPurchaseSummary row.
   */
  public fun selectPurchaseSummary(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
    categoryId: String?,
    limit: Long,
    offset: Long,
  ): Query<SelectPurchaseSummary> = selectPurchaseSummary(dateFrom, dateTo, supplierId, categoryId,
      limit, offset) { product_id, product_name, sku, category_name, supplier_name, total_qty,
      total_cost_cents, avg_cost_cents, last_purchase_date ->
    SelectPurchaseSummary(
      product_id,
      product_name,
      sku,
      category_name,
      supplier_name,
      total_qty,
      total_cost_cents,
      avg_cost_cents,
      last_purchase_date
    )
  }

  /**
   * Lists every active product by name with its stock figures. The SQL text never changes, so the
   * Query is built directly with a numeric key and listens to the four tables it reads. Stock
   * defaults to 0.0 when there is no stock-level row, and the minimum falls back to the product's
   * min_stock. Category name and id come from two separate LIMIT 1 subqueries that have no
   * ordering. When a product has no category link, both are ''.
   */
  public fun <T : Any> selectProductStock(mapper: (
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    current_stock: Double,
    minimum_stock: Double,
    category_name: String,
    category_id: String,
  ) -> T): Query<T> = Query(339450726, arrayOf("cached_product", "cached_stock_level",
      "cached_category", "cached_product_category"), driver, "PurchaseReport.sq", "selectProductStock",
      """
      |SELECT
      |    p.id AS product_id,
      |    p.name AS product_name,
      |    p.sku AS sku,
      |    p.base_unit AS base_unit,
      |    COALESCE(sl.quantity, 0.0) AS current_stock,
      |    COALESCE(sl.minimum_stock, p.min_stock) AS minimum_stock,
      |    COALESCE((SELECT c.name FROM cached_product_category pc
      |        JOIN cached_category c ON c.id = pc.category_id
      |        WHERE pc.product_id = p.id LIMIT 1), '') AS category_name,
      |    COALESCE((SELECT pc.category_id FROM cached_product_category pc
      |        WHERE pc.product_id = p.id LIMIT 1), '') AS category_id
      |FROM cached_product p
      |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
      |WHERE p.is_active = 1
      |ORDER BY p.name ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!
    )
  }

  /**
   * Maps each row into SelectProductStock, keeping column order.
   */
  public fun selectProductStock(): Query<SelectProductStock> = selectProductStock { product_id,
      product_name, sku, base_unit, current_stock, minimum_stock, category_name, category_id ->
    SelectProductStock(
      product_id,
      product_name,
      sku,
      base_unit,
      current_stock,
      minimum_stock,
      category_name,
      category_id
    )
  }

  /**
   * Totals the received base quantity per product over PARTIAL and COMPLETE purchases in the date
   * range, with an optional supplier filter. qty may be null because SUM over only null values is
   * null. Unlike selectPurchaseSummary, it does not require received_quantity > 0.
   */
  public fun <T : Any> sumPurchasedByProduct(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
    mapper: (product_id: String, qty: Double?) -> T,
  ): Query<T> = SumPurchasedByProductQuery(dateFrom, dateTo, supplierId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)
    )
  }

  /**
   * Wraps each row in SumPurchasedByProduct.
   */
  public fun sumPurchasedByProduct(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
  ): Query<SumPurchasedByProduct> = sumPurchasedByProduct(dateFrom, dateTo, supplierId) { product_id,
      qty ->
    SumPurchasedByProduct(
      product_id,
      qty
    )
  }

  /**
   * Totals the sold base quantity per product over sales with status 'COMPLETED', filtered on the
   * sale's created_at.
   */
  public fun <T : Any> sumSoldByProduct(
    dateFrom: String,
    dateTo: String,
    mapper: (product_id: String, qty: Double?) -> T,
  ): Query<T> = SumSoldByProductQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)
    )
  }

  /**
   * Wraps each row in SumSoldByProduct.
   */
  public fun sumSoldByProduct(dateFrom: String, dateTo: String): Query<SumSoldByProduct> =
      sumSoldByProduct(dateFrom, dateTo) { product_id, qty ->
    SumSoldByProduct(
      product_id,
      qty
    )
  }

  /**
   * Gives the net movement per product in the date range. net is read with !! because the SQL's
   * COALESCE turns an all-null sum into 0.0.
   */
  public fun <T : Any> sumMovementNetByProduct(
    dateFrom: String,
    dateTo: String,
    mapper: (product_id: String, net: Double) -> T,
  ): Query<T> = SumMovementNetByProductQuery(dateFrom, dateTo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!
    )
  }

  /**
   * Wraps each row in SumMovementNetByProduct.
   */
  public fun sumMovementNetByProduct(dateFrom: String, dateTo: String): Query<SumMovementNetByProduct>
      = sumMovementNetByProduct(dateFrom, dateTo) { product_id, net ->
    SumMovementNetByProduct(
      product_id,
      net
    )
  }

  /**
   * Gives the latest purchase date per product over all time, because there is no date filter. The
   * supplier name comes from a subquery that takes the newest PARTIAL or COMPLETE purchase of that
   * product. When two purchases share the newest date, either supplier may be returned.
   */
  public fun <T : Any> lastPurchaseByProduct(mapper: (
    product_id: String,
    last_date: String?,
    supplier_name: String?,
  ) -> T): Query<T> = Query(2008526046, arrayOf("purchase_item", "purchase"), driver,
      "PurchaseReport.sq", "lastPurchaseByProduct",
      """
      |SELECT pi.product_id AS product_id,
      |    MAX(p.purchase_date) AS last_date,
      |    (SELECT p2.supplier_name FROM purchase_item pi2
      |        INNER JOIN purchase p2 ON p2.id = pi2.purchase_id
      |        WHERE pi2.product_id = pi.product_id AND p2.status IN ('PARTIAL', 'COMPLETE')
      |        ORDER BY p2.purchase_date DESC LIMIT 1) AS supplier_name
      |FROM purchase_item pi
      |INNER JOIN purchase p ON p.id = pi.purchase_id
      |WHERE p.status IN ('PARTIAL', 'COMPLETE')
      |GROUP BY pi.product_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  /**
   * Wraps each row in LastPurchaseByProduct.
   */
  public fun lastPurchaseByProduct(): Query<LastPurchaseByProduct> = lastPurchaseByProduct {
      product_id, last_date, supplier_name ->
    LastPurchaseByProduct(
      product_id,
      last_date,
      supplier_name
    )
  }

  /**
   * Returns one totals row for the same status, date, supplier and category filters as
   * selectPurchaseSummary, but without the received_quantity > 0 condition and without paging. An
   * aggregate without GROUP BY yields one row even when nothing matches, and COALESCE then gives 0
   * cents and 0.0 units. That is why both columns are read with !!.
   */
  public fun <T : Any> kpiTotals(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
    categoryId: String?,
    mapper: (total_cost_cents: Long, total_units: Double) -> T,
  ): Query<T> = KpiTotalsQuery(dateFrom, dateTo, supplierId, categoryId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getDouble(1)!!
    )
  }

  /**
   * Wraps the single row in KpiTotals.
   */
  public fun kpiTotals(
    dateFrom: String,
    dateTo: String,
    supplierId: String?,
    categoryId: String?,
  ): Query<KpiTotals> = kpiTotals(dateFrom, dateTo, supplierId, categoryId) { total_cost_cents,
      total_units ->
    KpiTotals(
      total_cost_cents,
      total_units
    )
  }

  /**
   * Returns the count straight from column 0 as a Long, so it has no row type and no mapper
   * overload.
   */
  public fun kpiShortageCount(categoryId: String?): Query<Long> = KpiShortageCountQuery(categoryId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keeps the arguments of selectPurchaseSummary. It is declared inner so it can use the outer
   * class's driver.
   */
  private inner class SelectPurchaseSummaryQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    public val supplierId: String?,
    public val categoryId: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers for the five tables the SQL reads, so a write to any of them notifies this query's
     * listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("purchase_item", "cached_product", "cached_category",
          "cached_product_category", "purchase", listener = listener)
    }

    /**
     * Must name the same tables as addListener, or the listener stays registered on the ones left
     * out.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase_item", "cached_product", "cached_category",
          "cached_product_category", "purchase", listener = listener)
    }

    /**
     * Passes a null identifier because the text changes with whether supplierId and categoryId are
     * null, so no single statement exists to key. The 8 must equal the number of placeholders. For
     * the name, the catalog name wins; otherwise the MAX of line snapshots that are non-empty and
     * differ from product_id is used. Example: with no catalog row and lines named '', 'Cafe' and
     * the product's id, the result is 'Cafe'. avg_cost_cents truncates: costs 100 and 151 average
     * 125.5 and give 125.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT
        |    pi.product_id AS product_id,
        |    COALESCE(
        |        NULLIF(TRIM(cp.name), ''),
        |        -- MAX ignora los NULL: se queda con alguna foto util, o NULL si ninguna lo es. Descarta el
        |        -- nombre igual al product_id (filas viejas que quedaron con el UUID escrito como nombre).
        |        MAX(NULLIF(NULLIF(TRIM(pi.product_name), ''), pi.product_id))
        |    ) AS product_name,
        |    COALESCE(NULLIF(TRIM(cp.sku), ''), MAX(NULLIF(TRIM(pi.sku), ''))) AS sku,
        |    COALESCE((SELECT c.name FROM cached_product_category pc
        |        JOIN cached_category c ON c.id = pc.category_id
        |        WHERE pc.product_id = pi.product_id LIMIT 1), '') AS category_name,
        |    (SELECT p2.supplier_name FROM purchase_item pi2
        |        INNER JOIN purchase p2 ON p2.id = pi2.purchase_id
        |        WHERE pi2.product_id = pi.product_id AND p2.status IN ('PARTIAL', 'COMPLETE')
        |        ORDER BY p2.purchase_date DESC LIMIT 1) AS supplier_name,
        |    SUM(pi.quantity_received_base) AS total_qty,
        |    SUM(pi.line_total_cents) AS total_cost_cents,
        |    CAST(AVG(pi.unit_cost_cents) AS INTEGER) AS avg_cost_cents,
        |    MAX(p.purchase_date) AS last_purchase_date
        |FROM purchase_item pi
        |INNER JOIN purchase p ON p.id = pi.purchase_id
        |LEFT JOIN cached_product cp ON cp.id = pi.product_id
        |WHERE p.status IN ('PARTIAL', 'COMPLETE')
        |  AND p.purchase_date >= ?
        |  AND p.purchase_date <= ?
        |  AND pi.received_quantity > 0
        |  AND (? IS NULL OR p.supplier_id ${ if (supplierId == null) "IS" else "=" } ?)
        |  AND (? IS NULL OR pi.product_id IN (
        |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
        |GROUP BY pi.product_id
        |ORDER BY total_cost_cents DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 8) {
      // Binds in text order: both inclusive date bounds, then each optional filter twice, first
      // for its IS NULL test and then for the comparison, then limit and offset. With supplierId
      // null, '? IS NULL' is true, so every supplier passes. Example: limit 20 with offset 40
      // returns rows 41–60 by total cost, highest first.
      bindString(0, dateFrom)
      bindString(1, dateTo)
      bindString(2, supplierId)
      bindString(3, supplierId)
      bindString(4, categoryId)
      bindString(5, categoryId)
      bindLong(6, limit)
      bindLong(7, offset)
    }

    override fun toString(): String = "PurchaseReport.sq:selectPurchaseSummary"
  }

  /**
   * Keeps the date range and optional supplier of sumPurchasedByProduct.
   */
  private inner class SumPurchasedByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    public val supplierId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens only to the two purchase tables the SQL joins.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("purchase_item", "purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase_item", "purchase", listener = listener)
    }

    /**
     * Also uses a null identifier, because the supplier comparison switches between IS and = with
     * supplierId. It has four placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT pi.product_id AS product_id, SUM(pi.quantity_received_base) AS qty
        |FROM purchase_item pi
        |INNER JOIN purchase p ON p.id = pi.purchase_id
        |WHERE p.status IN ('PARTIAL', 'COMPLETE')
        |  AND p.purchase_date >= ?
        |  AND p.purchase_date <= ?
        |  AND (? IS NULL OR p.supplier_id ${ if (supplierId == null) "IS" else "=" } ?)
        |GROUP BY pi.product_id
        """.trimMargin(), mapper, 4) {
      // Binds supplierId twice: once for the null test and once for the comparison.
      bindString(0, dateFrom)
      bindString(1, dateTo)
      bindString(2, supplierId)
      bindString(3, supplierId)
    }

    override fun toString(): String = "PurchaseReport.sq:sumPurchasedByProduct"
  }

  /**
   * Keeps the date range of sumSoldByProduct.
   */
  private inner class SumSoldByProductQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens to the sale tables rather than the purchase tables, so only sales changes refresh
      // this query.
      driver.addListener("sale_item", "sale", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", "sale", listener = listener)
    }

    /**
     * Uses a fixed numeric identifier because this text never varies with its arguments. Both
     * created_at bounds are inclusive.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1007270084,
        """
        |SELECT si.product_id AS product_id, SUM(si.quantity_in_base) AS qty
        |FROM sale_item si
        |INNER JOIN sale s ON s.id = si.sale_id
        |WHERE s.status = 'COMPLETED'
        |  AND s.created_at >= ?
        |  AND s.created_at <= ?
        |GROUP BY si.product_id
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "PurchaseReport.sq:sumSoldByProduct"
  }

  /**
   * Keeps the date range of sumMovementNetByProduct.
   */
  private inner class SumMovementNetByProductQuery<out T : Any>(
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
     * Only direction 'IN' adds, and every other direction subtracts. Example: IN 10, OUT 3 and any
     * other direction with 2 give net 5, and more outflow gives a negative net.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1770165682,
        """
        |SELECT product_id AS product_id,
        |    COALESCE(SUM(CASE WHEN direction = 'IN' THEN quantity_base ELSE -quantity_base END), 0.0) AS net
        |FROM inventory_movement
        |WHERE created_at >= ?
        |  AND created_at <= ?
        |GROUP BY product_id
        """.trimMargin(), mapper, 2) {
      bindString(0, dateFrom)
      bindString(1, dateTo)
    }

    override fun toString(): String = "PurchaseReport.sq:sumMovementNetByProduct"
  }

  /**
   * Keeps the four filter arguments of kpiTotals.
   */
  private inner class KpiTotalsQuery<out T : Any>(
    public val dateFrom: String,
    public val dateTo: String,
    public val supplierId: String?,
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens to cached_product_category as well as the purchase tables, because the category
      // filter reads it.
      driver.addListener("purchase_item", "purchase", "cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase_item", "purchase", "cached_product_category", listener =
          listener)
    }

    /**
     * Uses a null identifier because both optional filters switch their comparison operator. It
     * has six placeholders.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT
        |    COALESCE(SUM(pi.line_total_cents), 0) AS total_cost_cents,
        |    COALESCE(SUM(pi.quantity_received_base), 0.0) AS total_units
        |FROM purchase_item pi
        |INNER JOIN purchase p ON p.id = pi.purchase_id
        |WHERE p.status IN ('PARTIAL', 'COMPLETE')
        |  AND p.purchase_date >= ?
        |  AND p.purchase_date <= ?
        |  AND (? IS NULL OR p.supplier_id ${ if (supplierId == null) "IS" else "=" } ?)
        |  AND (? IS NULL OR pi.product_id IN (
        |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
        """.trimMargin(), mapper, 6) {
      // Binds the same order as the summary query, without limit and offset.
      bindString(0, dateFrom)
      bindString(1, dateTo)
      bindString(2, supplierId)
      bindString(3, supplierId)
      bindString(4, categoryId)
      bindString(5, categoryId)
    }

    override fun toString(): String = "PurchaseReport.sq:kpiTotals"
  }

  /**
   * Keeps the optional category of kpiShortageCount.
   */
  private inner class KpiShortageCountQuery<out T : Any>(
    public val categoryId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens to the product, stock-level and category-link tables the count reads.
      driver.addListener("cached_product", "cached_stock_level", "cached_product_category",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", "cached_stock_level", "cached_product_category",
          listener = listener)
    }

    /**
     * Counts active products whose effective minimum is above 0 and whose stock is at or below it.
     * Example: minimum 5 with stock 5 counts; minimum 5 with no stock row counts, since stock is
     * taken as 0.0; minimum 0 never counts.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT COUNT(*) AS cnt
        |FROM cached_product p
        |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
        |WHERE p.is_active = 1
        |  AND COALESCE(sl.minimum_stock, p.min_stock) > 0
        |  AND COALESCE(sl.quantity, 0.0) <= COALESCE(sl.minimum_stock, p.min_stock)
        |  AND (? IS NULL OR p.id IN (
        |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS" else "=" } ?))
        """.trimMargin(), mapper, 2) {
      // Binds categoryId twice: once for the IS NULL test and once for the IN subquery.
      bindString(0, categoryId)
      bindString(1, categoryId)
    }

    override fun toString(): String = "PurchaseReport.sq:kpiShortageCount"
  }
}
