/*
 * Reads and writes rows of the sale_return_item table through one SQLDelight driver. The three
 * reads return Query objects that run their SQL each time they are executed and map each cursor
 * row to a caller-chosen type. The three writes run their statement and then notify listeners
 * under the "sale_return_item" key. That key is what the Query classes at the bottom subscribe to,
 * so live queries re-run after each write made here.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, which provides it as `driver` and supplies notifyQueries
 * and transaction support to every method below.
 */
public class SaleReturnItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the fifteen columns in the same order as the SELECT list in
   * SelectByReturnIdQuery, read by zero-based index. sku, waste_category and waste_movement_id are
   * passed through as nullable. Every other column uses !!, so a NULL in any of them throws a
   * NullPointerException while the row is mapped.
   */
  public fun <T : Any> selectByReturnId(return_id: String, mapper: (
    id: String,
    return_id: String,
    sale_item_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    refund_amount_cents: Long,
    destination: String,
    waste_category: String?,
    movement_id: String,
    waste_movement_id: String?,
  ) -> T): Query<T> = SelectByReturnIdQuery(return_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getDouble(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * The lambda parameter is named return_id_ so it does not shadow the method's own return_id
   * argument. Each row becomes a Sale_return_item with fields in column order.
   */
  public fun selectByReturnId(return_id: String): Query<Sale_return_item> = selectByReturnId(return_id)
      { id, return_id_, sale_item_id, product_id, product_name, sku, quantity, unit, quantity_base,
          base_unit, refund_amount_cents, destination, waste_category, movement_id,
          waste_movement_id ->
    Sale_return_item(
      id,
      return_id_,
      sale_item_id,
      product_id,
      product_name,
      sku,
      quantity,
      unit,
      quantity_base,
      base_unit,
      refund_amount_cents,
      destination,
      waste_category,
      movement_id,
      waste_movement_id
    )
  }

  /**
   * COALESCE turns the NULL that SUM gives over zero rows into 0, so the !! on column 0 does not
   * fail when there are no matches. For example, rows of 250 and 100 cents give 350, and no rows
   * gives 0.
   */
  public fun sumRefundedForSaleItem(sale_item_id: String): Query<Long> = SumRefundedForSaleItemQuery(sale_item_id)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Rows come from a join with sale_return, so an item appears only when its return_id matches a
   * sale_return row whose sale_id equals the argument. The column order and nullability rules are
   * the same as selectByReturnId.
   */
  public fun <T : Any> selectBySaleId(sale_id: String, mapper: (
    id: String,
    return_id: String,
    sale_item_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    refund_amount_cents: Long,
    destination: String,
    waste_category: String?,
    movement_id: String,
    waste_movement_id: String?,
  ) -> T): Query<T> = SelectBySaleIdQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getDouble(8)!!,
      cursor.getString(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13)!!,
      cursor.getString(14)
    )
  }

  /**
   * This overload wraps the generic version, building one Sale_return_item per joined row.
   */
  public fun selectBySaleId(sale_id: String): Query<Sale_return_item> = selectBySaleId(sale_id)
      { id, return_id, sale_item_id, product_id, product_name, sku, quantity, unit, quantity_base,
          base_unit, refund_amount_cents, destination, waste_category, movement_id,
          waste_movement_id ->
    Sale_return_item(
      id,
      return_id,
      sale_item_id,
      product_id,
      product_name,
      sku,
      quantity,
      unit,
      quantity_base,
      base_unit,
      refund_amount_cents,
      destination,
      waste_category,
      movement_id,
      waste_movement_id
    )
  }

  /**
   * This is a plain INSERT. Unlike insertFromServerIfAbsent, the SQL does not ignore a row that
   * conflicts with a table constraint.
   */
  public fun insert(
    id: String,
    return_id: String,
    sale_item_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    refund_amount_cents: Long,
    destination: String,
    waste_category: String?,
    movement_id: String,
    waste_movement_id: String?,
  ): QueryResult<Long> {
    // The trailing 15 is the parameter count. It must match the number of ? placeholders, which
    // the binder fills at zero-based indexes 0 to 14 in column-list order.
    val result = driver.execute(363997265, """
        |INSERT INTO sale_return_item(id, return_id, sale_item_id, product_id, product_name, sku,
        |    quantity, unit, quantity_base, base_unit, refund_amount_cents, destination,
        |    waste_category, movement_id, waste_movement_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, return_id)
          bindString(2, sale_item_id)
          bindString(3, product_id)
          bindString(4, product_name)
          // sku, waste_category and waste_movement_id may be null, and passing null to bindString
          // stores SQL NULL.
          bindString(5, sku)
          bindDouble(6, quantity)
          bindString(7, unit)
          bindDouble(8, quantity_base)
          bindString(9, base_unit)
          bindLong(10, refund_amount_cents)
          bindString(11, destination)
          bindString(12, waste_category)
          bindString(13, movement_id)
          bindString(14, waste_movement_id)
        }
    // Notification runs after the statement, so listeners re-query against the new row. Any Query
    // registered under "sale_return_item" is re-run, and that includes all three classes below.
    notifyQueries(363997265) { emit ->
      emit("sale_return_item")
    }
    return result
  }

  /**
   * INSERT OR IGNORE skips a row that would break a uniqueness or other conflict-checked
   * constraint instead of failing. The returned count can then be 0, yet listeners are still
   * notified.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    return_id: String,
    sale_item_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    refund_amount_cents: Long,
    destination: String,
    waste_category: String?,
    movement_id: String,
    waste_movement_id: String?,
  ): QueryResult<Long> {
    // The binding order and null handling here are identical to insert.
    val result = driver.execute(765425556, """
        |INSERT OR IGNORE INTO sale_return_item(id, return_id, sale_item_id, product_id, product_name, sku,
        |    quantity, unit, quantity_base, base_unit, refund_amount_cents, destination,
        |    waste_category, movement_id, waste_movement_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, id)
          bindString(1, return_id)
          bindString(2, sale_item_id)
          bindString(3, product_id)
          bindString(4, product_name)
          bindString(5, sku)
          bindDouble(6, quantity)
          bindString(7, unit)
          bindDouble(8, quantity_base)
          bindString(9, base_unit)
          bindLong(10, refund_amount_cents)
          bindString(11, destination)
          bindString(12, waste_category)
          bindString(13, movement_id)
          bindString(14, waste_movement_id)
        }
    notifyQueries(765425556) { emit ->
      emit("sale_return_item")
    }
    return result
  }

  /**
   * There is no WHERE clause, so every row is removed. The returned count is the number of rows
   * deleted, and listeners are notified even when the table was already empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-924079266, """DELETE FROM sale_return_item""", 0)
    notifyQueries(-924079266) { emit ->
      emit("sale_return_item")
    }
    return result
  }

  /**
   * This holds the bound return_id and runs its SELECT anew on each execute. The listener hooks
   * tie re-runs to writes on the sale_return_item key.
   */
  private inner class SelectByReturnIdQuery<out T : Any>(
    public val return_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return_item", listener = listener)
    }

    /**
     * The column order here defines the cursor indexes 0 to 14 that the mappers above rely on.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-19582570, """
    |SELECT sale_return_item.id, sale_return_item.return_id, sale_return_item.sale_item_id, sale_return_item.product_id, sale_return_item.product_name, sale_return_item.sku, sale_return_item.quantity, sale_return_item.unit, sale_return_item.quantity_base, sale_return_item.base_unit, sale_return_item.refund_amount_cents, sale_return_item.destination, sale_return_item.waste_category, sale_return_item.movement_id, sale_return_item.waste_movement_id FROM sale_return_item WHERE return_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, return_id)
    }

    override fun toString(): String = "SaleReturnItem.sq:selectByReturnId"
  }

  /**
   * This wraps the single-column aggregate. It re-runs whenever any sale_return_item write
   * notifies, not only writes for this sale_item_id.
   */
  private inner class SumRefundedForSaleItemQuery<out T : Any>(
    public val sale_item_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return_item", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(791113369, """
    |SELECT COALESCE(SUM(refund_amount_cents), 0) FROM sale_return_item WHERE sale_item_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, sale_item_id)
    }

    override fun toString(): String = "SaleReturnItem.sq:sumRefundedForSaleItem"
  }

  /**
   * This query subscribes to both table keys because its result depends on sale_return through the
   * join. A notification under either key re-runs it.
   */
  private inner class SelectBySaleIdQuery<out T : Any>(
    public val sale_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sale_return_item", "sale_return", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return_item", "sale_return", listener = listener)
    }

    /**
     * The sri and sr aliases keep the selected columns in the same order as the other selects, so
     * the shared mappers read the right indexes.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(614603181, """
    |SELECT sri.id, sri.return_id, sri.sale_item_id, sri.product_id, sri.product_name, sri.sku, sri.quantity, sri.unit, sri.quantity_base, sri.base_unit, sri.refund_amount_cents, sri.destination, sri.waste_category, sri.movement_id, sri.waste_movement_id FROM sale_return_item sri
    |JOIN sale_return sr ON sr.id = sri.return_id
    |WHERE sr.sale_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, sale_id)
    }

    /**
     * The label names the source query, which helps identify it in logs and debugging.
     */
    override fun toString(): String = "SaleReturnItem.sq:selectBySaleId"
  }
}
