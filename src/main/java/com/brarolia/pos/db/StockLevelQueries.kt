/*
 * Reads and writes the local stock cache table cached_stock_level through a SqlDriver, with one
 * read that joins it to the product and category tables. Each read builds a lazy Query that runs
 * its SQL only when executed and hands each row to a mapper by column position, either a caller's
 * lambda or a default that builds Cached_stock_level or SelectExistences. Each write runs its
 * statement at once and then calls notifyQueries for cached_stock_level, which makes listening
 * queries re-run. The quantity updates only change rows that already exist, so a row must first be
 * created with insertIfAbsent, upsert or upsertFromServer.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits from TransacterImpl, so callers can group these writes in one transaction; the driver
 * given here runs all statements and tracks all listeners.
 */
public class StockLevelQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 6 must match the column order of the SELECT in SelectByProductIdQuery.
   * product_id, quantity, unit and updated_at are asserted non-null, and the other three columns
   * may be null.
   */
  public fun <T : Any> selectByProductId(product_id: String, mapper: (
    product_id: String,
    quantity: Double,
    unit: String,
    minimum_stock: Double?,
    last_movement_at: String?,
    last_movement_type: String?,
    updated_at: String,
  ) -> T): Query<T> = SelectByProductIdQuery(product_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  /**
   * Same query as the generic overload, with a mapper that copies the seven columns in order into
   * a Cached_stock_level.
   */
  public fun selectByProductId(product_id: String): Query<Cached_stock_level> = selectByProductId(product_id) { product_id_, quantity, unit, minimum_stock, last_movement_at, last_movement_type, updated_at ->
    Cached_stock_level(
      product_id_,
      quantity,
      unit,
      minimum_stock,
      last_movement_at,
      last_movement_type,
      updated_at
    )
  }

  /**
   * The table list passed to Query is what listeners are registered on, so any write that notifies
   * cached_stock_level re-runs this query. Rows come back sorted by product_id.
   */
  public fun <T : Any> selectAll(mapper: (
    product_id: String,
    quantity: Double,
    unit: String,
    minimum_stock: Double?,
    last_movement_at: String?,
    last_movement_type: String?,
    updated_at: String,
  ) -> T): Query<T> = Query(-1836779799,
      arrayOf("cached_stock_level"), driver, "StockLevel.sq",
      "selectAll",
      "SELECT cached_stock_level.product_id, cached_stock_level.quantity, cached_stock_level.unit, cached_stock_level.minimum_stock, cached_stock_level.last_movement_at, cached_stock_level.last_movement_type, cached_stock_level.updated_at FROM cached_stock_level ORDER BY product_id")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  public fun selectAll(): Query<Cached_stock_level> = selectAll { product_id, quantity, unit, minimum_stock, last_movement_at, last_movement_type, updated_at ->
    Cached_stock_level(
      product_id,
      quantity,
      unit,
      minimum_stock,
      last_movement_at,
      last_movement_type,
      updated_at
    )
  }

  /**
   * The threshold is the argument, not the stored minimum_stock column, and it is inclusive. For
   * example, with 5.0 and stored quantities 7.0, 5.0 and 2.0, the query returns 2.0 then 5.0.
   */
  public fun <T : Any> selectLowStock(quantity: Double, mapper: (
    product_id: String,
    quantity_: Double,
    unit: String,
    minimum_stock: Double?,
    last_movement_at: String?,
    last_movement_type: String?,
    updated_at: String,
  ) -> T): Query<T> = SelectLowStockQuery(quantity) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!
    )
  }

  public fun selectLowStock(quantity: Double): Query<Cached_stock_level> = selectLowStock(quantity) { product_id, quantity_, unit, minimum_stock, last_movement_at, last_movement_type,
      updated_at ->
    Cached_stock_level(
      product_id,
      quantity_,
      unit,
      minimum_stock,
      last_movement_at,
      last_movement_type,
      updated_at
    )
  }

  /**
   * Returns one row whose count is 0 when the table is empty.
   */
  public fun countAll(): Query<Long> = Query(-1899972178, arrayOf("cached_stock_level"), driver,
      "StockLevel.sq", "countAll", "SELECT COUNT(*) FROM cached_stock_level") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists only active products, each with its stock cache row if there is one. Because of the LEFT
   * JOIN, a product with no stock row still appears with quantity 0.0, and its minimum_stock falls
   * back to the product's min_stock. For example, no stock row and a min_stock of 3 give 0.0 and
   * 3.0. Each category subquery takes LIMIT 1 with no ORDER BY, so which category shows for a
   * product with several is not fixed by this SQL. An empty string stands for no category. The
   * query listens on all four tables it reads.
   */
  public fun <T : Any> selectExistences(mapper: (
    product_id: String,
    product_name: String,
    sku: String,
    barcode: String?,
    base_unit: String,
    quantity: Double,
    minimum_stock: Double,
    last_movement_at: String?,
    last_movement_type: String?,
    category_name: String,
    category_id: String,
  ) -> T): Query<T> = Query(1508188201,
      arrayOf("cached_product", "cached_stock_level", "cached_category",
      "cached_product_category"), driver, "StockLevel.sq", "selectExistences",
      """
      |SELECT
      |    p.id AS product_id,
      |    p.name AS product_name,
      |    p.sku AS sku,
      |    p.barcode AS barcode,
      |    p.base_unit AS base_unit,
      |    COALESCE(sl.quantity, 0.0) AS quantity,
      |    COALESCE(sl.minimum_stock, p.min_stock) AS minimum_stock,
      |    sl.last_movement_at AS last_movement_at,
      |    sl.last_movement_type AS last_movement_type,
      |    COALESCE((SELECT c.name FROM cached_product_category pc
      |       JOIN cached_category c ON c.id = pc.category_id
      |       WHERE pc.product_id = p.id LIMIT 1), '') AS category_name,
      |    COALESCE((SELECT pc.category_id FROM cached_product_category pc
      |       WHERE pc.product_id = p.id LIMIT 1), '') AS category_id
      |FROM cached_product p
      |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
      |WHERE p.is_active = 1
      |ORDER BY p.name ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Default mapper that copies the eleven columns in order into a SelectExistences.
   */
  public fun selectExistences(): Query<SelectExistences> = selectExistences { product_id,
      product_name, sku, barcode, base_unit, quantity, minimum_stock, last_movement_at,
      last_movement_type, category_name, category_id ->
    SelectExistences(
      product_id,
      product_name,
      sku,
      barcode,
      base_unit,
      quantity,
      minimum_stock,
      last_movement_at,
      last_movement_type,
      category_name,
      category_id
    )
  }

  /**
   * INSERT OR REPLACE removes any existing row for the key before inserting. minimum_stock and the
   * last_movement columns are therefore not kept from the old row and take whatever the table
   * declares for them.
   */
  public fun upsert(
    product_id: String,
    quantity: Double,
    unit: String,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(880682955, """
        |INSERT OR REPLACE INTO cached_stock_level(product_id, quantity, unit, updated_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, product_id)
          bindDouble(1, quantity)
          bindString(2, unit)
          bindString(3, updated_at)
        }
    // Notification comes after the statement has run, so re-run queries see the new row. The
    // QueryResult returned is the driver's result for the statement.
    notifyQueries(880682955) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Writes all seven columns, so the row becomes exactly what the caller passes. Null arguments
   * are stored as NULL.
   */
  public fun upsertFromServer(
    product_id: String,
    quantity: Double,
    unit: String,
    minimum_stock: Double?,
    last_movement_at: String?,
    last_movement_type: String?,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(238177720, """
        |INSERT OR REPLACE INTO cached_stock_level(product_id, quantity, unit, minimum_stock, last_movement_at, last_movement_type, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, product_id)
          bindDouble(1, quantity)
          bindString(2, unit)
          bindDouble(3, minimum_stock)
          bindString(4, last_movement_at)
          bindString(5, last_movement_type)
          bindString(6, updated_at)
        }
    notifyQueries(238177720) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Arguments are bound in placeholder order: amount, timestamp, then id. Nothing stops the
   * quantity from going below zero, so 2.0 minus 3.0 stores -1.0. If no row matches, nothing
   * changes.
   */
  public fun deductQuantity(
    quantity: Double,
    updated_at: String,
    product_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-668523254, """
        |UPDATE cached_stock_level
        |SET quantity = quantity - ?, updated_at = ?
        |WHERE product_id = ?
        """.trimMargin(), 3) {
          bindDouble(0, quantity)
          bindString(1, updated_at)
          bindString(2, product_id)
        }
    notifyQueries(-668523254) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Same binding order as deductQuantity. It only changes an existing row, so a product with no
   * row gains nothing.
   */
  public fun addQuantity(
    quantity: Double,
    updated_at: String,
    product_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1934345008, """
        |UPDATE cached_stock_level
        |SET quantity = quantity + ?, updated_at = ?
        |WHERE product_id = ?
        """.trimMargin(), 3) {
          bindDouble(0, quantity)
          bindString(1, updated_at)
          bindString(2, product_id)
        }
    notifyQueries(1934345008) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Creates a zero-quantity row only when none exists. An existing row, including its quantity and
   * updated_at, is left unchanged. Calling this first lets addQuantity, deductQuantity and
   * applyDelta find a row to update.
   */
  public fun insertIfAbsent(
    product_id: String,
    unit: String,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1984502997, """
        |INSERT OR IGNORE INTO cached_stock_level(product_id, quantity, unit, updated_at)
        |VALUES (?, 0.0, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, product_id)
          bindString(1, unit)
          bindString(2, updated_at)
        }
    notifyQueries(-1984502997) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Apply signed delta to an existing stock level (does NOT INSERT OR IGNORE).
   * Records last_movement_at + last_movement_type.
   */
  public fun applyDelta(
    quantity: Double,
    last_movement_at: String?,
    last_movement_type: String?,
    updated_at: String,
    product_id: String,
  ): QueryResult<Long> {
    // The delta is signed, so -1.5 applied to 10.0 stores 8.5. Passing null for the movement
    // fields overwrites them with NULL rather than keeping the old values.
    val result = driver.execute(614964614, """
        |UPDATE cached_stock_level
        |SET quantity = quantity + ?, last_movement_at = ?, last_movement_type = ?, updated_at = ?
        |WHERE product_id = ?
        """.trimMargin(), 5) {
          bindDouble(0, quantity)
          bindString(1, last_movement_at)
          bindString(2, last_movement_type)
          bindString(3, updated_at)
          bindString(4, product_id)
        }
    notifyQueries(614964614) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Update the minimum stock threshold for a product. Pass null to clear it.
   */
  public fun updateMinimumStock(
    minimum_stock: Double?,
    updated_at: String,
    product_id: String,
  ): QueryResult<Long> {
    // Only the threshold and updated_at change, and a product with no row is left as is.
    // selectExistences reads the product's min_stock only when this column is NULL.
    val result = driver.execute(-80479315, """
        |UPDATE cached_stock_level
        |SET minimum_stock = ?, updated_at = ?
        |WHERE product_id = ?
        """.trimMargin(), 3) {
          bindDouble(0, minimum_stock)
          bindString(1, updated_at)
          bindString(2, product_id)
        }
    notifyQueries(-80479315) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Clears only the stock cache. Afterwards selectExistences still lists active products, each
    // with quantity 0.0.
    val result = driver.execute(-479513638, """DELETE FROM cached_stock_level""", 0)
    notifyQueries(-479513638) { emit ->
      emit("cached_stock_level")
    }
    return result
  }

  /**
   * Declared inner so it can use the outer class's driver. product_id is fixed when the query is
   * built and is rebound on every execute.
   */
  private inner class SelectByProductIdQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write that notifies cached_stock_level triggers
     * this query, whatever product it touched.
     */
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_stock_level", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_stock_level", listener = listener)
    }

    /**
     * The identifier passed to executeQuery is the key the driver uses for this statement. The
     * single parameter is bound at index 0.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(737743131, """
    |SELECT cached_stock_level.product_id, cached_stock_level.quantity, cached_stock_level.unit, cached_stock_level.minimum_stock, cached_stock_level.last_movement_at, cached_stock_level.last_movement_type, cached_stock_level.updated_at FROM cached_stock_level WHERE product_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    public override fun toString(): String = "StockLevel.sq:selectByProductId"
  }

  /**
   * Same pattern as SelectByProductIdQuery, holding the threshold instead of an id.
   */
  private inner class SelectLowStockQuery<out T : Any>(
    public val quantity: Double,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_stock_level", listener = listener)
    }

    public override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_stock_level", listener = listener)
    }

    /**
     * ORDER BY quantity ASC puts the lowest stock first. Rows with equal quantities have no
     * defined order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-492116006, """
    |SELECT cached_stock_level.product_id, cached_stock_level.quantity, cached_stock_level.unit, cached_stock_level.minimum_stock, cached_stock_level.last_movement_at, cached_stock_level.last_movement_type, cached_stock_level.updated_at FROM cached_stock_level WHERE quantity <= ? ORDER BY quantity ASC
    """.trimMargin(), mapper, 1) {
      bindDouble(0, quantity)
    }

    /**
     * The label names the source file and the query, matching the file name and label that
     * selectAll passes to Query.
     */
    public override fun toString(): String = "StockLevel.sq:selectLowStock"
  }
}
