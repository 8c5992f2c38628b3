/*
 * Reads and writes rows of the sale_item table through one shared SqlDriver. Each lookup (by sale,
 * by product, by id, and returnable lines of a sale) comes in two forms: a generic one that hands
 * the 16 columns to a caller's mapper, and a shortcut that builds Sale_item from them. Every write
 * runs its SQL and then calls notifyQueries with the table name "sale_item". Every Query object
 * here registers its listener under that same name, so each insert, update or delete tells live
 * lookups to re-run.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies notifyQueries and transaction support, and the driver passed here is the
 * one used by every statement and listener below.
 */
public class SaleItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The returned Query is lazy: the SELECT runs only when the Query is executed or re-run by a
   * listener. Cursor indexes 0 to 15 must match the column order in SelectBySaleIdQuery's SELECT.
   * Indexes 12, 13 and 15 (promotion_id, promotion_name, tier_applied) are read as nullable. Every
   * other index uses !!, so a NULL in any of those columns throws while mapping.
   */
  public fun <T : Any> selectBySaleId(sale_id: String, mapper: (
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    quantity_returned: Double,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
  ) -> T): Query<T> = SelectBySaleIdQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * The lambda names its second argument sale_id_ so that it does not shadow the sale_id
   * parameter, and then passes the columns in order to the Sale_item constructor.
   */
  public fun selectBySaleId(sale_id: String): Query<Sale_item> = selectBySaleId(sale_id) { id,
      sale_id_, product_id, product_name, sku, base_unit, selected_unit, quantity, quantity_in_base,
      unit_price_cents, line_total_cents, quantity_returned, promotion_id, promotion_name,
      line_discount_cents, tier_applied ->
    Sale_item(
      id,
      sale_id_,
      product_id,
      product_name,
      sku,
      base_unit,
      selected_unit,
      quantity,
      quantity_in_base,
      unit_price_cents,
      line_total_cents,
      quantity_returned,
      promotion_id,
      promotion_name,
      line_discount_cents,
      tier_applied
    )
  }

  /**
   * Reads columns in the same positions as selectBySaleId. If the SELECT in SelectByProductIdQuery
   * is reordered, these cursor indexes and the mapper's argument order must change with it.
   */
  public fun <T : Any> selectByProductId(product_id: String, mapper: (
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    quantity_returned: Double,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
  ) -> T): Query<T> = SelectByProductIdQuery(product_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * Names the product column product_id_ in the lambda to avoid shadowing the parameter. Apart
   * from that, it builds Sale_item exactly as the other shortcuts do.
   */
  public fun selectByProductId(product_id: String): Query<Sale_item> =
      selectByProductId(product_id) { id, sale_id, product_id_, product_name, sku, base_unit,
      selected_unit, quantity, quantity_in_base, unit_price_cents, line_total_cents,
      quantity_returned, promotion_id, promotion_name, line_discount_cents, tier_applied ->
    Sale_item(
      id,
      sale_id,
      product_id_,
      product_name,
      sku,
      base_unit,
      selected_unit,
      quantity,
      quantity_in_base,
      unit_price_cents,
      line_total_cents,
      quantity_returned,
      promotion_id,
      promotion_name,
      line_discount_cents,
      tier_applied
    )
  }

  /**
   * Looks up by id, so callers usually expect at most one row. The Query itself still maps however
   * many rows the SELECT returns.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    quantity_returned: Double,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * The lambda's first argument is id_ because the method parameter already uses the name id.
   */
  public fun selectById(id: String): Query<Sale_item> = selectById(id) { id_, sale_id, product_id,
      product_name, sku, base_unit, selected_unit, quantity, quantity_in_base, unit_price_cents,
      line_total_cents, quantity_returned, promotion_id, promotion_name, line_discount_cents,
      tier_applied ->
    Sale_item(
      id_,
      sale_id,
      product_id,
      product_name,
      sku,
      base_unit,
      selected_unit,
      quantity,
      quantity_in_base,
      unit_price_cents,
      line_total_cents,
      quantity_returned,
      promotion_id,
      promotion_name,
      line_discount_cents,
      tier_applied
    )
  }

  /**
   * The mapping is the same as in the other lookups. Only the WHERE clause in
   * SelectReturnableItemsQuery differs, which filters out lines whose returned quantity has
   * reached the sold quantity.
   */
  public fun <T : Any> selectReturnableItems(sale_id: String, mapper: (
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    quantity_returned: Double,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
  ) -> T): Query<T> = SelectReturnableItemsQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * Shortcut that yields Sale_item rows for the returnable lines of one sale.
   */
  public fun selectReturnableItems(sale_id: String): Query<Sale_item> =
      selectReturnableItems(sale_id) { id, sale_id_, product_id, product_name, sku, base_unit,
      selected_unit, quantity, quantity_in_base, unit_price_cents, line_total_cents,
      quantity_returned, promotion_id, promotion_name, line_discount_cents, tier_applied ->
    Sale_item(
      id,
      sale_id_,
      product_id,
      product_name,
      sku,
      base_unit,
      selected_unit,
      quantity,
      quantity_in_base,
      unit_price_cents,
      line_total_cents,
      quantity_returned,
      promotion_id,
      promotion_name,
      line_discount_cents,
      tier_applied
    )
  }

  /**
   * quantity_returned is neither a parameter nor in the INSERT column list, so a new row gets
   * whatever the table schema provides for that column. Nullable promotion and tier values are
   * bound as SQL NULL.
   */
  public fun insert(
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
  ): QueryResult<Long> {
    // The integer identifier keys the driver's prepared-statement handling, and the same value is
    // passed to notifyQueries below. The final 15 is the parameter count and must equal the number
    // of ? placeholders.
    val result = driver.execute(-1569663935, """
        |INSERT INTO sale_item(id, sale_id, product_id, product_name, sku, base_unit, selected_unit,
        |    quantity, quantity_in_base, unit_price_cents, line_total_cents,
        |    promotion_id, promotion_name, line_discount_cents, tier_applied)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // Bind indexes are zero-based and follow the INSERT column list, so index 9 is
          // unit_price_cents, the 10th column.
          bindString(0, id)
          bindString(1, sale_id)
          bindString(2, product_id)
          bindString(3, product_name)
          bindString(4, sku)
          bindString(5, base_unit)
          bindString(6, selected_unit)
          bindDouble(7, quantity)
          bindDouble(8, quantity_in_base)
          bindLong(9, unit_price_cents)
          bindLong(10, line_total_cents)
          bindString(11, promotion_id)
          bindString(12, promotion_name)
          bindLong(13, line_discount_cents)
          bindString(14, tier_applied)
        }
    // The write is done first, then listeners on "sale_item" are told to re-run. The order
    // matters: a re-run that came before the write would read stale rows.
    notifyQueries(-1569663935) { emit ->
      emit("sale_item")
    }
    return result
  }

  /**
   * Adds the delta to the stored value instead of replacing it. For example, a stored 1.0 with a
   * delta of 0.5 becomes 1.5, and a negative delta lowers it. The returned count of affected rows
   * is 0 when no row has the given id.
   */
  public fun updateQuantityReturned(quantity_returned_delta: Double, id: String): QueryResult<Long> {
    // The arithmetic happens inside SQLite in a single statement, so the read and the add cannot
    // be split by another write on the same connection.
    val result = driver.execute(506107883, """
        |UPDATE sale_item
        |SET quantity_returned = quantity_returned + ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindDouble(0, quantity_returned_delta)
          bindString(1, id)
        }
    notifyQueries(506107883) { emit ->
      emit("sale_item")
    }
    return result
  }

  /**
   * Unlike insert, this takes quantity_returned explicitly, as the 16th bound value. INSERT OR
   * IGNORE skips the row silently when it would break a uniqueness or primary-key constraint. In
   * that case the existing row, including its local quantity_returned, is left unchanged and the
   * affected count is 0.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    sale_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    promotion_id: String?,
    promotion_name: String?,
    line_discount_cents: Long,
    tier_applied: String?,
    quantity_returned: Double,
  ): QueryResult<Long> {
    val result = driver.execute(-437975164, """
        |INSERT OR IGNORE INTO sale_item(id, sale_id, product_id, product_name, sku, base_unit, selected_unit,
        |    quantity, quantity_in_base, unit_price_cents, line_total_cents,
        |    promotion_id, promotion_name, line_discount_cents, tier_applied, quantity_returned)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindString(0, id)
          bindString(1, sale_id)
          bindString(2, product_id)
          bindString(3, product_name)
          bindString(4, sku)
          bindString(5, base_unit)
          bindString(6, selected_unit)
          bindDouble(7, quantity)
          bindDouble(8, quantity_in_base)
          bindLong(9, unit_price_cents)
          bindLong(10, line_total_cents)
          bindString(11, promotion_id)
          bindString(12, promotion_name)
          bindLong(13, line_discount_cents)
          bindString(14, tier_applied)
          // Index 15 binds quantity_returned, matching the last column in the INSERT list.
          bindDouble(15, quantity_returned)
        }
    notifyQueries(-437975164) { emit ->
      emit("sale_item")
    }
    return result
  }

  /**
   * Merges a server value into quantity_returned without ever lowering it. COALESCE turns a null
   * argument into the current value, and MAX keeps the larger one. Example with a stored 2.0:
   * server 1.0 keeps 2.0, server 3.0 gives 3.0, and null keeps 2.0.
   */
  public fun completeFromServer(quantity_returned: Double?, id: String): QueryResult<Long> {
    val result = driver.execute(-1076827346, """
        |UPDATE sale_item SET
        |    quantity_returned = MAX(COALESCE(?, quantity_returned), quantity_returned)
        |WHERE id = ?
        """.trimMargin(), 2) {
          // A null Double is bound as SQL NULL, and the COALESCE in the statement relies on that.
          bindDouble(0, quantity_returned)
          bindString(1, id)
        }
    notifyQueries(-1076827346) { emit ->
      emit("sale_item")
    }
    return result
  }

  /**
   * Removes every row with no condition and returns the number of rows deleted. Listeners are
   * still notified, so open lookups re-run and see no rows.
   */
  public fun deleteAll(): QueryResult<Long> {
    // The final 0 is the parameter count, and no binder block is passed because the statement has
    // no placeholders.
    val result = driver.execute(1771452782, """DELETE FROM sale_item""", 0)
    notifyQueries(1771452782) { emit ->
      emit("sale_item")
    }
    return result
  }

  /**
   * Inner so that it can use the enclosing driver. It keeps the bound sale_id and turns each
   * cursor row into T through the mapper given to the Query base class.
   */
  private inner class SelectBySaleIdQuery<out T : Any>(
    public val sale_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under "sale_item", the same name every write here emits, so any change to the
     * table triggers a re-run of this lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", listener = listener)
    }

    /**
     * The driver runs the SELECT with one bound parameter and passes the cursor to the mapper it
     * is given.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-911354467,
        """
    |SELECT sale_item.id, sale_item.sale_id, sale_item.product_id, sale_item.product_name, sale_item.sku, sale_item.base_unit, sale_item.selected_unit, sale_item.quantity, sale_item.quantity_in_base, sale_item.unit_price_cents, sale_item.line_total_cents, sale_item.quantity_returned, sale_item.promotion_id, sale_item.promotion_name, sale_item.line_discount_cents, sale_item.tier_applied FROM sale_item WHERE sale_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, sale_id)
    }

    /**
     * Fixed label naming the source file and query. It is the same for every instance, whatever
     * sale_id is bound.
     */
    override fun toString(): String = "SaleItem.sq:selectBySaleId"
  }

  /**
   * Holds the product_id to bind and otherwise behaves like SelectBySaleIdQuery.
   */
  private inner class SelectByProductIdQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", listener = listener)
    }

    /**
     * The WHERE clause matches product_id exactly, so a product with no sale lines yields no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1692353199,
        """
    |SELECT sale_item.id, sale_item.sale_id, sale_item.product_id, sale_item.product_name, sale_item.sku, sale_item.base_unit, sale_item.selected_unit, sale_item.quantity, sale_item.quantity_in_base, sale_item.unit_price_cents, sale_item.line_total_cents, sale_item.quantity_returned, sale_item.promotion_id, sale_item.promotion_name, sale_item.line_discount_cents, sale_item.tier_applied FROM sale_item WHERE product_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "SaleItem.sq:selectByProductId"
  }

  /**
   * Holds the id to bind and listens on the same "sale_item" table name as the other lookups.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", listener = listener)
    }

    /**
     * Filters on id with a single bound parameter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-45075338,
        """
    |SELECT sale_item.id, sale_item.sale_id, sale_item.product_id, sale_item.product_name, sale_item.sku, sale_item.base_unit, sale_item.selected_unit, sale_item.quantity, sale_item.quantity_in_base, sale_item.unit_price_cents, sale_item.line_total_cents, sale_item.quantity_returned, sale_item.promotion_id, sale_item.promotion_name, sale_item.line_discount_cents, sale_item.tier_applied FROM sale_item WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SaleItem.sq:selectById"
  }

  /**
   * Holds the sale_id for the returnable-lines lookup and listens on "sale_item".
   */
  private inner class SelectReturnableItemsQuery<out T : Any>(
    public val sale_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_item", listener = listener)
    }

    /**
     * A line is kept only while quantity_returned is less than quantity, and the comparison is an
     * exact floating-point one. For example, with quantity 3.0, a returned 2.5 is kept and a
     * returned 3.0 is dropped.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-157852622,
        """
    |SELECT sale_item.id, sale_item.sale_id, sale_item.product_id, sale_item.product_name, sale_item.sku, sale_item.base_unit, sale_item.selected_unit, sale_item.quantity, sale_item.quantity_in_base, sale_item.unit_price_cents, sale_item.line_total_cents, sale_item.quantity_returned, sale_item.promotion_id, sale_item.promotion_name, sale_item.line_discount_cents, sale_item.tier_applied FROM sale_item
    |WHERE sale_id = ? AND quantity_returned < quantity
    """.trimMargin(), mapper, 1) {
      bindString(0, sale_id)
    }

    /**
     * Label used when this Query is printed.
     */
    override fun toString(): String = "SaleItem.sq:selectReturnableItems"
  }
}
