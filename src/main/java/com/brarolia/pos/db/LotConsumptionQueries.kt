/*
 * Reads and writes the lot_consumption table through a SqlDriver. Each select method wraps its
 * parameters in a private Query subclass, which runs its SQL only when executed and turns each
 * cursor row into a value through a mapper; each select has a second overload that builds a fixed
 * row type. Insert, insertFromSync and deleteAll run their statement and then notify the
 * "lot_consumption" table key, and every query listens on that key, so observers re-run after any
 * write here. Cursor indexes in each mapper must follow the column order of the matching SELECT.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class LotConsumptionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 9 in SELECT order. The non-null asserted columns (id,
   * product_id, quantity, unit_cost_cents, is_estimated, consumed_at) throw a NullPointerException
   * if the database holds NULL there. Rows come back oldest consumed_at first.
   */
  public fun <T : Any> selectBySaleItem(sale_item_id: String?, mapper: (
    id: String,
    lot_id: String?,
    product_id: String,
    movement_id: String?,
    sale_id: String?,
    sale_item_id: String?,
    quantity: Double,
    unit_cost_cents: Long,
    is_estimated: Long,
    consumed_at: String,
  ) -> T): Query<T> = SelectBySaleItemQuery(sale_item_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!
    )
  }

  /**
   * The lambda parameter is named sale_item_id_ so that it does not shadow the function's own
   * sale_item_id argument.
   */
  public fun selectBySaleItem(sale_item_id: String?): Query<Lot_consumption> = selectBySaleItem(sale_item_id) { id, lot_id, product_id, movement_id, sale_id, sale_item_id_, quantity, unit_cost_cents, is_estimated, consumed_at ->
    Lot_consumption(
      id,
      lot_id,
      product_id,
      movement_id,
      sale_id,
      sale_item_id_,
      quantity,
      unit_cost_cents,
      is_estimated,
      consumed_at
    )
  }

  /**
   * Same column mapping as selectBySaleItem, but the SQL has no ORDER BY, so callers must not rely
   * on row order.
   */
  public fun <T : Any> selectBySale(sale_id: String?, mapper: (
    id: String,
    lot_id: String?,
    product_id: String,
    movement_id: String?,
    sale_id: String?,
    sale_item_id: String?,
    quantity: Double,
    unit_cost_cents: Long,
    is_estimated: Long,
    consumed_at: String,
  ) -> T): Query<T> = SelectBySaleQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getDouble(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)!!
    )
  }

  public fun selectBySale(sale_id: String?): Query<Lot_consumption> = selectBySale(sale_id) { id, lot_id, product_id, movement_id, sale_id_, sale_item_id, quantity, unit_cost_cents, is_estimated, consumed_at ->
    Lot_consumption(
      id,
      lot_id,
      product_id,
      movement_id,
      sale_id_,
      sale_item_id,
      quantity,
      unit_cost_cents,
      is_estimated,
      consumed_at
    )
  }

  /**
   * Returns one row per sale item of the sale, with cogs_cents being the sum of quantity times
   * unit_cost_cents. For example, consumptions of 1.5 at 200 and 2.0 at 150 give 300 + 300 =
   * 600.0. Consumptions with a NULL sale_item_id are left out.
   */
  public fun <T : Any> selectCogsBySale(sale_id: String?, mapper: (
    sale_item_id: String,
    cogs_cents: Double?,
  ) -> T): Query<T> = SelectCogsBySaleQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getDouble(1)
    )
  }

  public fun selectCogsBySale(sale_id: String?): Query<SelectCogsBySale> = selectCogsBySale(sale_id) { sale_item_id, cogs_cents ->
    SelectCogsBySale(
      sale_item_id,
      cogs_cents
    )
  }

  /**
   * The created_at argument is the lower bound and created_at_ is the upper bound. Both bounds are
   * inclusive. The query always yields one row: COALESCE turns an empty sum into 0.0, so a range
   * with no waste movements maps to (0.0, 0).
   */
  public fun <T : Any> selectWasteCostByRange(
    created_at: String,
    created_at_: String,
    mapper: (
      cost_cents: Double,
      rows_count: Long,
    ) -> T,
  ): Query<T> = SelectWasteCostByRangeQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getDouble(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectWasteCostByRange(created_at: String, created_at_: String):
      Query<SelectWasteCostByRange> = selectWasteCostByRange(created_at, created_at_) { cost_cents,
      rows_count ->
    SelectWasteCostByRange(
      cost_cents,
      rows_count
    )
  }

  /**
   * Returns the lot_consumption ids whose consumed_at falls in
   * [fromInstant, toInstant), ordered by consumed_at ascending.
   */
  public fun selectForDayManifest(fromInstant: String, toInstant: String): Query<String> =
      SelectForDayManifestQuery(fromInstant, toInstant) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Because this is a plain INSERT, a row that breaks a table constraint is reported by the driver
   * instead of being skipped as in insertFromSync. is_estimated is passed as a Long, not a
   * Boolean.
   */
  public fun insert(
    id: String,
    lot_id: String?,
    product_id: String,
    movement_id: String?,
    sale_id: String?,
    sale_item_id: String?,
    quantity: Double,
    unit_cost_cents: Long,
    is_estimated: Long,
    consumed_at: String,
  ): QueryResult<Long> {
    // The same integer is passed to notifyQueries below, so the statement and its change
    // notification share one identifier.
    val result = driver.execute(1515057105, """
        |INSERT INTO lot_consumption(id, lot_id, product_id, movement_id, sale_id, sale_item_id,
        |    quantity, unit_cost_cents, is_estimated, consumed_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes are zero-based and must follow the column list of the INSERT.
          bindString(0, id)
          bindString(1, lot_id)
          bindString(2, product_id)
          bindString(3, movement_id)
          bindString(4, sale_id)
          bindString(5, sale_item_id)
          bindDouble(6, quantity)
          bindLong(7, unit_cost_cents)
          bindLong(8, is_estimated)
          bindString(9, consumed_at)
        }
    // Notification runs only after the statement has executed, so listeners re-query data that
    // already includes the new row.
    notifyQueries(1515057105) { emit ->
      emit("lot_consumption")
    }
    return result
  }

  /**
   * INSERT OR IGNORE makes SQLite skip a row that conflicts with a uniqueness constraint. Applying
   * the same synced row twice therefore leaves the first copy unchanged instead of failing.
   */
  public fun insertFromSync(
    id: String,
    lot_id: String?,
    product_id: String,
    movement_id: String?,
    sale_id: String?,
    sale_item_id: String?,
    quantity: Double,
    unit_cost_cents: Long,
    is_estimated: Long,
    consumed_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1719120982, """
        |INSERT OR IGNORE INTO lot_consumption(id, lot_id, product_id, movement_id, sale_id, sale_item_id,
        |    quantity, unit_cost_cents, is_estimated, consumed_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, lot_id)
          bindString(2, product_id)
          bindString(3, movement_id)
          bindString(4, sale_id)
          bindString(5, sale_item_id)
          bindDouble(6, quantity)
          bindLong(7, unit_cost_cents)
          bindLong(8, is_estimated)
          bindString(9, consumed_at)
        }
    // Listeners are notified even when the row was ignored, so observers may re-run without any
    // change in their data.
    notifyQueries(1719120982) { emit ->
      emit("lot_consumption")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // This statement has no parameters, so the count is 0 and no binder block is passed.
    val result = driver.execute(-719277090, """DELETE FROM lot_consumption""", 0)
    notifyQueries(-719277090) { emit ->
      emit("lot_consumption")
    }
    return result
  }

  /**
   * Stores its parameter so that every execution, including re-runs triggered by listeners, binds
   * the same value.
   */
  private inner class SelectBySaleItemQuery<out T : Any>(
    public val sale_item_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table key "lot_consumption" ties this query to the notifications sent by
     * the write methods above.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", listener = listener)
    }

    /**
     * In SQL, "= NULL" never matches a row, so a null argument switches the operator to IS to find
     * rows whose sale_item_id is NULL. Because the SQL text changes with the argument, the
     * identifier is null instead of a fixed statement key.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT lot_consumption.id, lot_consumption.lot_id, lot_consumption.product_id, lot_consumption.movement_id, lot_consumption.sale_id, lot_consumption.sale_item_id, lot_consumption.quantity, lot_consumption.unit_cost_cents, lot_consumption.is_estimated, lot_consumption.consumed_at FROM lot_consumption WHERE sale_item_id ${ if (sale_item_id == null) "IS" else "=" } ? ORDER BY consumed_at ASC""", mapper, 1) {
      bindString(0, sale_item_id)
    }

    /**
     * Gives the query a readable name when it is logged or printed.
     */
    public override fun toString(): String = "LotConsumption.sq:selectBySaleItem"
  }

  private inner class SelectBySaleQuery<out T : Any>(
    public val sale_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", listener = listener)
    }

    /**
     * Uses the same IS or = switch on a null sale_id as SelectBySaleItemQuery.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT lot_consumption.id, lot_consumption.lot_id, lot_consumption.product_id, lot_consumption.movement_id, lot_consumption.sale_id, lot_consumption.sale_item_id, lot_consumption.quantity, lot_consumption.unit_cost_cents, lot_consumption.is_estimated, lot_consumption.consumed_at FROM lot_consumption WHERE sale_id ${ if (sale_id == null) "IS" else "=" } ?""", mapper, 1) {
      bindString(0, sale_id)
    }

    public override fun toString(): String = "LotConsumption.sq:selectBySale"
  }

  private inner class SelectCogsBySaleQuery<out T : Any>(
    public val sale_id: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", listener = listener)
    }

    /**
     * GROUP BY gives one aggregated row per distinct non-null sale_item_id in the sale. A sale
     * with no consumptions returns no rows.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT sale_item_id AS sale_item_id, SUM(quantity * unit_cost_cents) AS cogs_cents
    |FROM lot_consumption
    |WHERE sale_id ${ if (sale_id == null) "IS" else "=" } ? AND sale_item_id IS NOT NULL
    |GROUP BY sale_item_id
    """.trimMargin(), mapper, 1) {
      bindString(0, sale_id)
    }

    public override fun toString(): String = "LotConsumption.sq:selectCogsBySale"
  }

  private inner class SelectWasteCostByRangeQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The result depends on both joined tables, so the query listens on both keys. Writes to
     * inventory_movement elsewhere can then refresh it too.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", "inventory_movement", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", "inventory_movement", listener = listener)
    }

    /**
     * The INNER JOIN drops consumptions whose movement_id is NULL or has no matching movement.
     * Only movements whose type is exactly 'WASTE' count. Bounds are compared as text, so
     * created_at values must share one sortable format.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-706076333, """
    |SELECT COALESCE(SUM(lc.quantity * lc.unit_cost_cents), 0.0) AS cost_cents,
    |       COUNT(*) AS rows_count
    |FROM lot_consumption lc
    |INNER JOIN inventory_movement m ON m.id = lc.movement_id
    |WHERE m.movement_type = 'WASTE' AND m.created_at >= ? AND m.created_at <= ?
    """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    public override fun toString(): String = "LotConsumption.sq:selectWasteCostByRange"
  }

  private inner class SelectForDayManifestQuery<out T : Any>(
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("lot_consumption", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("lot_consumption", listener = listener)
    }

    /**
     * The range is half-open: a row at exactly toInstant is excluded, so one day's end can be the
     * next day's start without counting a row twice. The comparison is on text, so the timestamps
     * must use one format that sorts in time order.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(348989590, """
    |SELECT id FROM lot_consumption
    |WHERE consumed_at >= ? AND consumed_at < ?
    |ORDER BY consumed_at ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, fromInstant)
      bindString(1, toInstant)
    }

    public override fun toString(): String = "LotConsumption.sq:selectForDayManifest"
  }
}
