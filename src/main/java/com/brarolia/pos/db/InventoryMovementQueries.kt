/*
 * Reads and writes the inventory_movement table through a SQLite driver, returning typed rows or
 * counts. Every read is a Query whose listener is keyed to the table name, and every write calls
 * notifyQueries with that same key, so any insert, update or delete makes live queries over the
 * table run again. Most reads come in pairs: a generic form that passes the 23 cursor columns, in
 * select order, to a caller's mapper, and a form that builds Inventory_movement from them. Paged
 * reads pair with counts for totals. Local rows leave through selectUnsynced and are then marked
 * with markSynced, while server rows arrive through insertFromServerIfAbsent and
 * completeFromServer.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits transaction support and notifyQueries from TransacterImpl, and every statement below
 * runs on the driver passed in here.
 */
public class InventoryMovementQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns a newest-first page of one product's movements. Cursor indexes 0 to 22 must follow the
   * SELECT column order in SelectByProductQuery. The !! calls throw if a column read as non-null
   * holds NULL, while sku, cost_per_unit_cents, reference, notes, sale_id, sale_item_id and
   * synced_at pass nulls through.
   */
  public fun <T : Any> selectByProduct(
    productId: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      folio: String,
      tenant_id: String,
      branch_id: String,
      product_id: String,
      product_name: String,
      sku: String?,
      movement_type: String,
      direction: String,
      quantity: Double,
      unit: String,
      quantity_base: Double,
      base_unit: String,
      stock_before: Double,
      stock_after: Double,
      cost_per_unit_cents: Long?,
      reference: String?,
      notes: String?,
      sale_id: String?,
      sale_item_id: String?,
      user_id: String,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectByProductQuery(productId, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)
    )
  }

  /**
   * Builds each row with the Inventory_movement constructor, whose parameters are matched by
   * position to the mapper signature above.
   */
  public fun selectByProduct(
    productId: String,
    limit: Long,
    offset: Long,
  ): Query<Inventory_movement> = selectByProduct(productId, limit, offset, ::Inventory_movement)

  /**
   * Uses the same mapping as selectByProduct but keeps only rows whose movement_type equals the
   * given value under SQL equality.
   */
  public fun <T : Any> selectByProductAndType(
    productId: String,
    movementType: String,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      folio: String,
      tenant_id: String,
      branch_id: String,
      product_id: String,
      product_name: String,
      sku: String?,
      movement_type: String,
      direction: String,
      quantity: Double,
      unit: String,
      quantity_base: Double,
      base_unit: String,
      stock_before: Double,
      stock_after: Double,
      cost_per_unit_cents: Long?,
      reference: String?,
      notes: String?,
      sale_id: String?,
      sale_item_id: String?,
      user_id: String,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectByProductAndTypeQuery(productId, movementType, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)
    )
  }

  /**
   * Row-class form of the product-and-type listing.
   */
  public fun selectByProductAndType(
    productId: String,
    movementType: String,
    limit: Long,
    offset: Long,
  ): Query<Inventory_movement> = selectByProductAndType(productId, movementType, limit, offset,
      ::Inventory_movement)

  /**
   * Returns a newest-first page across all products. With limit 20 and offset 40, the query skips
   * the 40 newest rows and returns the next 20, which is the third page of 20. A limit of 0 yields
   * an empty list.
   */
  public fun <T : Any> selectAllPaged(
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      folio: String,
      tenant_id: String,
      branch_id: String,
      product_id: String,
      product_name: String,
      sku: String?,
      movement_type: String,
      direction: String,
      quantity: Double,
      unit: String,
      quantity_base: Double,
      base_unit: String,
      stock_before: Double,
      stock_after: Double,
      cost_per_unit_cents: Long?,
      reference: String?,
      notes: String?,
      sale_id: String?,
      sale_item_id: String?,
      user_id: String,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectAllPagedQuery(limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)
    )
  }

  /**
   * Row-class form of selectAllPaged. Pair it with countAll to work out how many pages there are.
   */
  public fun selectAllPaged(limit: Long, offset: Long): Query<Inventory_movement> = selectAllPaged(
      limit, offset, ::Inventory_movement)

  /**
   * Returns the total rows for one product, to go with selectByProduct. COUNT(*) always yields one
   * non-null value at index 0, so the !! holds.
   */
  public fun countByProduct(productId: String): Query<Long> = CountByProductQuery(productId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same filter as selectByProductAndType, so the same productId and movementType give
   * the number of rows available to page through.
   */
  public fun countByProductAndType(productId: String, movementType: String): Query<Long> =
      CountByProductAndTypeQuery(productId, movementType) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Unfiltered count built directly on Query with the table name listed, so it runs again on the
   * same notifications as the custom query classes.
   */
  public fun countAll(): Query<Long> = Query(-1477056885, arrayOf("inventory_movement"), driver,
      "InventoryMovement.sq", "countAll", "SELECT COUNT(*) FROM inventory_movement") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns rows with no synced_at, oldest first by created_at, so pending movements are handed
   * out in the order they were recorded. There is no limit, so every pending row is loaded at
   * once.
   */
  public fun <T : Any> selectUnsynced(mapper: (
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    movement_type: String,
    direction: String,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    stock_before: Double,
    stock_after: Double,
    cost_per_unit_cents: Long?,
    reference: String?,
    notes: String?,
    sale_id: String?,
    sale_item_id: String?,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = Query(710264616, arrayOf("inventory_movement"), driver,
      "InventoryMovement.sq", "selectUnsynced",
      """
      |SELECT inventory_movement.id, inventory_movement.folio, inventory_movement.tenant_id, inventory_movement.branch_id, inventory_movement.product_id, inventory_movement.product_name, inventory_movement.sku, inventory_movement.movement_type, inventory_movement.direction, inventory_movement.quantity, inventory_movement.unit, inventory_movement.quantity_base, inventory_movement.base_unit, inventory_movement.stock_before, inventory_movement.stock_after, inventory_movement.cost_per_unit_cents, inventory_movement.reference, inventory_movement.notes, inventory_movement.sale_id, inventory_movement.sale_item_id, inventory_movement.user_id, inventory_movement.created_at, inventory_movement.synced_at FROM inventory_movement WHERE synced_at IS NULL ORDER BY created_at ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)
    )
  }

  /**
   * Row-class form of selectUnsynced.
   */
  public fun selectUnsynced(): Query<Inventory_movement> = selectUnsynced(::Inventory_movement)

  /**
   * Looks up rows by id through SelectByIdQuery, using the same 23-column mapping as the listing
   * queries.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    movement_type: String,
    direction: String,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    stock_before: Double,
    stock_after: Double,
    cost_per_unit_cents: Long?,
    reference: String?,
    notes: String?,
    sale_id: String?,
    sale_item_id: String?,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getString(10)!!,
      cursor.getDouble(11)!!,
      cursor.getString(12)!!,
      cursor.getDouble(13)!!,
      cursor.getDouble(14)!!,
      cursor.getLong(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!,
      cursor.getString(21)!!,
      cursor.getString(22)
    )
  }

  /**
   * Row-class form of selectById.
   */
  public fun selectById(id: String): Query<Inventory_movement> = selectById(id, ::Inventory_movement)

  /**
   * Ids de los movimientos de una sucursal en un rango de tiempo, en orden cronológico,
   * sin los de tipo `SALE_VOID`.
   */
  public fun selectForDayManifest(
    branchId: String,
    fromInstant: String,
    toInstant: String,
  ): Query<String> = SelectForDayManifestQuery(branchId, fromInstant, toInstant) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Adds a local movement with every column supplied, including sale links and synced_at. Passing
   * null for synced_at leaves the row for selectUnsynced to pick up. The returned QueryResult
   * carries the affected-row count from the driver.
   */
  public fun insert(
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    movement_type: String,
    direction: String,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    stock_before: Double,
    stock_after: Double,
    cost_per_unit_cents: Long?,
    reference: String?,
    notes: String?,
    sale_id: String?,
    sale_item_id: String?,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // The 23 placeholders are bound by zero-based index in column-list order. Adding or moving a
    // column means changing the list, the VALUES placeholders, the count 23 and every bind index
    // together.
    val result = driver.execute(2135724402, """
        |INSERT INTO inventory_movement(id, folio, tenant_id, branch_id, product_id, product_name, sku,
        |    movement_type, direction, quantity, unit, quantity_base, base_unit, stock_before, stock_after,
        |    cost_per_unit_cents, reference, notes, sale_id, sale_item_id, user_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, tenant_id)
          bindString(3, branch_id)
          bindString(4, product_id)
          bindString(5, product_name)
          // Nullable columns such as sku bind SQL NULL when the argument is null.
          bindString(6, sku)
          bindString(7, movement_type)
          bindString(8, direction)
          bindDouble(9, quantity)
          bindString(10, unit)
          bindDouble(11, quantity_base)
          bindString(12, base_unit)
          bindDouble(13, stock_before)
          bindDouble(14, stock_after)
          // cost_per_unit_cents holds whole cents as a nullable Long, and null stores NULL rather
          // than zero.
          bindLong(15, cost_per_unit_cents)
          bindString(16, reference)
          bindString(17, notes)
          bindString(18, sale_id)
          bindString(19, sale_item_id)
          bindString(20, user_id)
          bindString(21, created_at)
          bindString(22, synced_at)
        }
    // Runs after the statement, so listeners on inventory_movement query again and see the new
    // row.
    notifyQueries(2135724402) { emit ->
      emit("inventory_movement")
    }
    return result
  }

  /**
   * Records a sync time for one row, and once synced_at is non-null the row drops out of
   * selectUnsynced. Passing null clears it and makes the row pending again. An unknown id updates
   * nothing and yields a count of 0.
   */
  public fun markSynced(synced_at: String?, id: String): QueryResult<Long> {
    // The parameter order is synced_at first and then id, matching the SET and WHERE placeholders.
    val result = driver.execute(-442065952, """UPDATE inventory_movement SET synced_at = ? WHERE id = ?""",
        2) {
          bindString(0, synced_at)
          bindString(1, id)
        }
    notifyQueries(-442065952) { emit ->
      emit("inventory_movement")
    }
    return result
  }

  /**
   * Stores a movement received from the server unless it clashes with an existing row. Unlike
   * insert, it has no sale_id or sale_item_id parameters, so those columns are left out of the
   * column list and get whatever the table supplies.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    product_id: String,
    product_name: String,
    sku: String?,
    movement_type: String,
    direction: String,
    quantity: Double,
    unit: String,
    quantity_base: Double,
    base_unit: String,
    stock_before: Double,
    stock_after: Double,
    cost_per_unit_cents: Long?,
    reference: String?,
    notes: String?,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // OR IGNORE turns a uniqueness conflict into a no-op rather than an error. The existing local
    // row keeps all its values and the returned count is 0.
    val result = driver.execute(-1983366539, """
        |INSERT OR IGNORE INTO inventory_movement(id, folio, tenant_id, branch_id, product_id, product_name, sku,
        |    movement_type, direction, quantity, unit, quantity_base, base_unit, stock_before, stock_after,
        |    cost_per_unit_cents, reference, notes, user_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 21) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, tenant_id)
          bindString(3, branch_id)
          bindString(4, product_id)
          bindString(5, product_name)
          bindString(6, sku)
          bindString(7, movement_type)
          bindString(8, direction)
          bindDouble(9, quantity)
          bindString(10, unit)
          bindDouble(11, quantity_base)
          bindString(12, base_unit)
          bindDouble(13, stock_before)
          bindDouble(14, stock_after)
          bindLong(15, cost_per_unit_cents)
          bindString(16, reference)
          bindString(17, notes)
          bindString(18, user_id)
          bindString(19, created_at)
          bindString(20, synced_at)
        }
    // Listeners are notified even when the insert was ignored, so observers may query again with
    // nothing changed.
    notifyQueries(-1983366539) { emit ->
      emit("inventory_movement")
    }
    return result
  }

  /**
   * Completa nombre y SKU del producto en una fila ya existente (un nombre nulo o vacío no
   * sobrescribe) y fija `synced_at` si aún falta; no toca `direction`, cantidades ni marca de tiempo.
   */
  public fun completeFromServer(
    name: String?,
    sku: String?,
    synced_at: String?,
    id: String,
  ): QueryResult<Long> {
    // The product_name CASE reads name three times. With name null the first test is true and
    // product_name stays. With name "" the second test is true and it also stays. With name "Caja"
    // both tests fail and the ELSE writes "Caja". sku keeps its value only when the argument is
    // null, so an empty sku string does overwrite it. synced_at is filled only when the row has
    // none, so an earlier sync time is never replaced.
    val result = driver.execute(null, """
        |UPDATE inventory_movement SET
        |    product_name = CASE WHEN ? IS NULL OR ? ${ if (name == null) "IS" else "=" } '' THEN product_name ELSE ? END,
        |    sku = COALESCE(?, sku),
        |    synced_at = COALESCE(synced_at, ?)
        |WHERE id = ?
        """.trimMargin(), 6) {
          // Positions 0, 1 and 2 all receive name because the CASE reads it in three places.
          bindString(0, name)
          bindString(1, name)
          bindString(2, name)
          bindString(3, sku)
          bindString(4, synced_at)
          bindString(5, id)
        }
    // The notification is keyed to inventory_movement, so every query over the table refreshes
    // after this update.
    notifyQueries(-1894947105) { emit ->
      emit("inventory_movement")
    }
    return result
  }

  /**
   * Clears the whole table, including rows not yet synced, and notifies listeners so counts and
   * lists drop to zero.
   */
  public fun deleteAll(): QueryResult<Long> {
    // Binds no parameters, hence the count of 0.
    val result = driver.execute(-254041443, """DELETE FROM inventory_movement""", 0)
    notifyQueries(-254041443) { emit ->
      emit("inventory_movement")
    }
    return result
  }

  /**
   * Backs selectByProduct. The bound values are kept as fields, so each run after a table
   * notification uses the same filter and page.
   */
  private inner class SelectByProductQuery<out T : Any>(
    public val product_id: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table key that notifyQueries emits, which is what links writes in this
     * class to new runs of this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    /**
     * Mirrors addListener with the same key, so a detached observer stops receiving table
     * notifications.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * created_at is handled as a String, so DESC compares text values. Newest-first order holds
     * only if stored timestamps share a format that sorts as text in time order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1319014499, """
    |SELECT inventory_movement.id, inventory_movement.folio, inventory_movement.tenant_id, inventory_movement.branch_id, inventory_movement.product_id, inventory_movement.product_name, inventory_movement.sku, inventory_movement.movement_type, inventory_movement.direction, inventory_movement.quantity, inventory_movement.unit, inventory_movement.quantity_base, inventory_movement.base_unit, inventory_movement.stock_before, inventory_movement.stock_after, inventory_movement.cost_per_unit_cents, inventory_movement.reference, inventory_movement.notes, inventory_movement.sale_id, inventory_movement.sale_item_id, inventory_movement.user_id, inventory_movement.created_at, inventory_movement.synced_at FROM inventory_movement
    |WHERE product_id = ?
    |ORDER BY created_at DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 3) {
      // Binding follows the placeholders: product_id, then LIMIT, then OFFSET.
      bindString(0, product_id)
      bindLong(1, limit)
      bindLong(2, offset)
    }

    /**
     * Names the query by its source file and label, which is what shows when the query is printed.
     */
    override fun toString(): String = "InventoryMovement.sq:selectByProduct"
  }

  /**
   * Backs selectByProductAndType, adding movement_type as the second bound value ahead of the two
   * paging values.
   */
  private inner class SelectByProductAndTypeQuery<out T : Any>(
    public val product_id: String,
    public val movement_type: String,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1463346226, """
    |SELECT inventory_movement.id, inventory_movement.folio, inventory_movement.tenant_id, inventory_movement.branch_id, inventory_movement.product_id, inventory_movement.product_name, inventory_movement.sku, inventory_movement.movement_type, inventory_movement.direction, inventory_movement.quantity, inventory_movement.unit, inventory_movement.quantity_base, inventory_movement.base_unit, inventory_movement.stock_before, inventory_movement.stock_after, inventory_movement.cost_per_unit_cents, inventory_movement.reference, inventory_movement.notes, inventory_movement.sale_id, inventory_movement.sale_item_id, inventory_movement.user_id, inventory_movement.created_at, inventory_movement.synced_at FROM inventory_movement
    |WHERE product_id = ? AND movement_type = ?
    |ORDER BY created_at DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 4) {
      // Indexes 0 and 1 fill the WHERE clause, and 2 and 3 fill LIMIT and OFFSET.
      bindString(0, product_id)
      bindString(1, movement_type)
      bindLong(2, limit)
      bindLong(3, offset)
    }

    override fun toString(): String = "InventoryMovement.sq:selectByProductAndType"
  }

  /**
   * Backs selectAllPaged, and with no filter only the two paging values are bound.
   */
  private inner class SelectAllPagedQuery<out T : Any>(
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1799862935, """
    |SELECT inventory_movement.id, inventory_movement.folio, inventory_movement.tenant_id, inventory_movement.branch_id, inventory_movement.product_id, inventory_movement.product_name, inventory_movement.sku, inventory_movement.movement_type, inventory_movement.direction, inventory_movement.quantity, inventory_movement.unit, inventory_movement.quantity_base, inventory_movement.base_unit, inventory_movement.stock_before, inventory_movement.stock_after, inventory_movement.cost_per_unit_cents, inventory_movement.reference, inventory_movement.notes, inventory_movement.sale_id, inventory_movement.sale_item_id, inventory_movement.user_id, inventory_movement.created_at, inventory_movement.synced_at FROM inventory_movement
    |ORDER BY created_at DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, limit)
      bindLong(1, offset)
    }

    override fun toString(): String = "InventoryMovement.sq:selectAllPaged"
  }

  /**
   * Backs countByProduct and listens on the same table key, so a count shown next to a list
   * updates along with it.
   */
  private inner class CountByProductQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * Has no paging, so it returns exactly one row, which is zero when the product has no
     * movements.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1999852030, """SELECT COUNT(*) FROM inventory_movement WHERE product_id = ?""",
        mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryMovement.sq:countByProduct"
  }

  /**
   * Backs countByProductAndType with the same two filters as SelectByProductAndTypeQuery.
   */
  private inner class CountByProductAndTypeQuery<out T : Any>(
    public val product_id: String,
    public val movement_type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1170816335, """SELECT COUNT(*) FROM inventory_movement WHERE product_id = ? AND movement_type = ?""",
        mapper, 2) {
      bindString(0, product_id)
      bindString(1, movement_type)
    }

    override fun toString(): String = "InventoryMovement.sq:countByProductAndType"
  }

  /**
   * Backs selectById with a single bound id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * Selects the same 23 columns in the same order as the listing queries, which is what lets
     * selectById share their cursor mapping.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1589113127, """
    |SELECT inventory_movement.id, inventory_movement.folio, inventory_movement.tenant_id, inventory_movement.branch_id, inventory_movement.product_id, inventory_movement.product_name, inventory_movement.sku, inventory_movement.movement_type, inventory_movement.direction, inventory_movement.quantity, inventory_movement.unit, inventory_movement.quantity_base, inventory_movement.base_unit, inventory_movement.stock_before, inventory_movement.stock_after, inventory_movement.cost_per_unit_cents, inventory_movement.reference, inventory_movement.notes, inventory_movement.sale_id, inventory_movement.sale_item_id, inventory_movement.user_id, inventory_movement.created_at, inventory_movement.synced_at FROM inventory_movement WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "InventoryMovement.sq:selectById"
  }

  /**
   * Backs selectForDayManifest. Only the id column is selected, so the mapper reads index 0.
   */
  private inner class SelectForDayManifestQuery<out T : Any>(
    public val branchId: String,
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("inventory_movement", listener = listener)
    }

    /**
     * The range is half-open: a movement whose created_at equals fromInstant is included, and one
     * equal to toInstant is left for the next range. Adjacent ranges that share a boundary
     * therefore never list a row twice. The comparison is on text, so the bounds must use the same
     * format as created_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(639360119, """
    |SELECT id FROM inventory_movement
    |WHERE branch_id = ?
    |  AND movement_type <> 'SALE_VOID'
    |  AND created_at >= ? AND created_at < ?
    |ORDER BY created_at ASC
    """.trimMargin(), mapper, 3) {
      // Binds the branch first, then the lower and upper bounds in placeholder order.
      bindString(0, branchId)
      bindString(1, fromInstant)
      bindString(2, toInstant)
    }

    override fun toString(): String = "InventoryMovement.sq:selectForDayManifest"
  }
}
