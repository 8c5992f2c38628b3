/*
 * Provides SQL access to the inventory_lot table, plus purchase, stock and movement tables,
 * through SQLDelight Query objects and write methods that share one SqlDriver. Each multi-column
 * read comes in a pair: a typed overload builds a row class and delegates to a generic overload.
 * The generic overload reads cursor columns by index into a caller mapper, and wraps either a
 * private Query subclass or an inline Query that holds the SQL and the bound arguments. Every
 * write runs its statement first and then calls notifyQueries with inventory_lot, so live queries
 * registered on that table re-run. Queries registered only on purchase or stock tables are not
 * woken by these writes.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transaction support from TransacterImpl, so callers can wrap several of these writes,
 * such as a series of applyRemainingDelta calls, in one transaction block.
 */
public class InventoryLotQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the product's lots with quantity_remaining above zero, oldest received first, as
   * Inventory_lot rows; a product with no open lots yields an empty list rather than an error.
   */
  public fun selectOpenFifo(productId: String): Query<Inventory_lot> = selectOpenFifo(productId) {
      id, product_id, source_movement_id, source_type, unit_cost_cents, cost_is_estimated,
      quantity_initial, quantity_remaining, base_unit, received_at, created_at ->
    Inventory_lot(
      id,
      product_id,
      source_movement_id,
      source_type,
      unit_cost_cents,
      cost_is_estimated,
      quantity_initial,
      quantity_remaining,
      base_unit,
      received_at,
      created_at
    )
  }

  /**
   * Column indexes 0 to 10 follow the SELECT list in SelectOpenFifoQuery. Only index 2,
   * source_movement_id, is read without !! because it is the one nullable column; a NULL in any
   * other column throws NullPointerException while mapping.
   */
  public fun <T : Any> selectOpenFifo(productId: String, mapper: (
    id: String,
    product_id: String,
    source_movement_id: String?,
    source_type: String,
    unit_cost_cents: Long,
    cost_is_estimated: Long,
    quantity_initial: Double,
    quantity_remaining: Double,
    base_unit: String,
    received_at: String,
    created_at: String,
  ) -> T): Query<T> = SelectOpenFifoQuery(productId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Último costo confiable del producto: el del lote más reciente con cost_is_estimated = 0
   * (rowid desempata lotes con el mismo received_at).
   */
  public fun selectLastReliableCost(productId: String): Query<Long> = SelectLastReliableCostQuery(productId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same row shape as selectOpenFifo, but it also returns exhausted lots and orders them newest
   * received first, with no rowid tie-break.
   */
  public fun selectByProduct(productId: String): Query<Inventory_lot> = selectByProduct(productId) {
      id, product_id, source_movement_id, source_type, unit_cost_cents, cost_is_estimated,
      quantity_initial, quantity_remaining, base_unit, received_at, created_at ->
    Inventory_lot(
      id,
      product_id,
      source_movement_id,
      source_type,
      unit_cost_cents,
      cost_is_estimated,
      quantity_initial,
      quantity_remaining,
      base_unit,
      received_at,
      created_at
    )
  }

  /**
   * Uses the same index-to-column mapping as the selectOpenFifo overload, so any change to the
   * SELECT list in SelectByProductQuery must shift these indexes with it.
   */
  public fun <T : Any> selectByProduct(productId: String, mapper: (
    id: String,
    product_id: String,
    source_movement_id: String?,
    source_type: String,
    unit_cost_cents: Long,
    cost_is_estimated: Long,
    quantity_initial: Double,
    quantity_remaining: Double,
    base_unit: String,
    received_at: String,
    created_at: String,
  ) -> T): Query<T> = SelectByProductQuery(productId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * The lambda names its first parameter id_ so that it does not shadow this function's id
   * argument.
   */
  public fun selectById(id: String): Query<Inventory_lot> = selectById(id) {
      id_, product_id, source_movement_id, source_type, unit_cost_cents, cost_is_estimated,
      quantity_initial, quantity_remaining, base_unit, received_at, created_at ->
    Inventory_lot(
      id_,
      product_id,
      source_movement_id,
      source_type,
      unit_cost_cents,
      cost_is_estimated,
      quantity_initial,
      quantity_remaining,
      base_unit,
      received_at,
      created_at
    )
  }

  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    product_id: String,
    source_movement_id: String?,
    source_type: String,
    unit_cost_cents: Long,
    cost_is_estimated: Long,
    quantity_initial: Double,
    quantity_remaining: Double,
    base_unit: String,
    received_at: String,
    created_at: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getDouble(6)!!,
      cursor.getDouble(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Counts every lot, open or exhausted. The table list registers it on inventory_lot, so every
   * write in this class makes it re-run.
   */
  public fun countAll(): Query<Long> = Query(-1140907659, arrayOf("inventory_lot"), driver, "InventoryLot.sq", "countAll", """SELECT COUNT(*) FROM inventory_lot""") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Indica si existe al menos un lote. EXISTS(…LIMIT 1) en lugar de `COUNT(*)`: basta saber si hay
   * alguno, y la consulta se detiene en la primera fila.
   */
  public fun hasAnyLot(): Query<Boolean> = Query(1142467068, arrayOf("inventory_lot"), driver, "InventoryLot.sq", "hasAnyLot", """SELECT EXISTS(SELECT 1 FROM inventory_lot LIMIT 1)""") { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Último precio de compra por unidad BASE (centavos), sólo de compras PARTIAL o COMPLETE. El costo
   * por unidad de compra se convierte con unit_cost × expected / quantity_expected_base cuando ambas
   * cantidades esperadas son > 0; ROUND da un centavo entero.
   */
  public fun selectLastPurchaseCost(productId: String): Query<Long> = SelectLastPurchaseCostQuery(productId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Productos activos con stock > 0, con su último costo de compra por unidad BASE (0 si no hay
   * compra PARTIAL/COMPLETE) y `has_purchase`, que distingue un costo real del valor 0 de respaldo.
   */
  public fun selectStockForBackfill(): Query<SelectStockForBackfill> = selectStockForBackfill { product_id, base_unit, quantity, last_cost_cents, has_purchase ->
    SelectStockForBackfill(
      product_id,
      base_unit,
      quantity,
      last_cost_cents,
      has_purchase
    )
  }

  /**
   * A product appears only when it is active and its stock is above zero, where a missing
   * cached_stock_level row counts as 0.0. last_cost_cents uses the same per-base-unit conversion
   * as selectLastPurchaseCost, and COALESCE turns "no qualifying purchase" into 0, so has_purchase
   * at index 4 is what separates a real zero from that fallback. It listens to the four named
   * tables, not to inventory_lot.
   */
  public fun <T : Any> selectStockForBackfill(mapper: (
    product_id: String,
    base_unit: String,
    quantity: Double,
    last_cost_cents: Long,
    has_purchase: Boolean,
  ) -> T): Query<T> = Query(-1871780580, arrayOf("cached_product", "cached_stock_level",
      "purchase_item", "purchase"), driver, "InventoryLot.sq", "selectStockForBackfill", """
  |SELECT p.id AS product_id,
  |       p.base_unit AS base_unit,
  |       COALESCE(sl.quantity, 0.0) AS quantity,
  |       -- Costo por unidad BASE (÷ factor): alimenta unit_cost_cents del lote INITIAL, que es por unidad
  |       -- base. purchase_item.unit_cost_cents es por unidad de compra; sin convertir infla el lote ×factor.
  |       COALESCE((SELECT CAST(ROUND(
  |               CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
  |                    THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
  |                    ELSE pi.unit_cost_cents END
  |           ) AS INTEGER)
  |           FROM purchase_item pi
  |           INNER JOIN purchase pur ON pur.id = pi.purchase_id
  |           WHERE pi.product_id = p.id AND pur.status IN ('PARTIAL', 'COMPLETE')
  |           ORDER BY pur.purchase_date DESC LIMIT 1), 0) AS last_cost_cents,
  |       EXISTS(SELECT 1 FROM purchase_item pi2
  |           INNER JOIN purchase pur2 ON pur2.id = pi2.purchase_id
  |           WHERE pi2.product_id = p.id AND pur2.status IN ('PARTIAL', 'COMPLETE')) AS has_purchase
  |FROM cached_product p
  |LEFT JOIN cached_stock_level sl ON sl.product_id = p.id
  |WHERE p.is_active = 1 AND COALESCE(sl.quantity, 0.0) > 0
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getLong(3)!!,
      cursor.getBoolean(4)!!
    )
  }

  /**
   * Lotes abiertos (quantity_remaining > 0) de un producto en orden FIFO, mismo orden que
   * [selectOpenFifo], con el tipo de origen y la referencia/folio del movimiento que los creó.
   * `rowid` desempata lotes con el mismo received_at.
   */
  public fun selectOpenWithOrigin(productId: String): Query<SelectOpenWithOrigin> = selectOpenWithOrigin(productId) { id, unit_cost_cents, cost_is_estimated,
      quantity_remaining, received_at, source_type, source_ref, source_folio ->
    SelectOpenWithOrigin(
      id,
      unit_cost_cents,
      cost_is_estimated,
      quantity_remaining,
      received_at,
      source_type,
      source_ref,
      source_folio
    )
  }

  /**
   * Indexes 6 and 7 come from the LEFT JOIN on inventory_movement and are read as nullable. A lot
   * whose source_movement_id is null, or points at no movement, still appears, with both values
   * null.
   */
  public fun <T : Any> selectOpenWithOrigin(productId: String, mapper: (
    id: String,
    unit_cost_cents: Long,
    cost_is_estimated: Long,
    quantity_remaining: Double,
    received_at: String,
    source_type: String,
    source_ref: String?,
    source_folio: String?,
  ) -> T): Query<T> = SelectOpenWithOriginQuery(productId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getDouble(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Origen de UN lote por id: `source_type` más `reference`/`folio` del movimiento que lo originó
   * (nulos si el movimiento no existe).
   */
  public fun selectLotOrigin(id: String): Query<SelectLotOrigin> = selectLotOrigin(id) { source_type, source_ref, source_folio ->
    SelectLotOrigin(
      source_type,
      source_ref,
      source_folio
    )
  }

  /**
   * Yields no row when no lot has this id; the LEFT JOIN keeps the lot row even when its movement
   * is absent, and only the two movement fields become null.
   */
  public fun <T : Any> selectLotOrigin(id: String, mapper: (
    source_type: String,
    source_ref: String?,
    source_folio: String?,
  ) -> T): Query<T> = SelectLotOriginQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  /**
   * Ids de los lotes creados en [fromInstant, toInstant), ordenados por created_at.
   */
  public fun selectForDayManifest(fromInstant: String, toInstant: String): Query<String> = SelectForDayManifestQuery(fromInstant, toInstant) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Binds the 11 arguments in column order, from index 0 for id to index 10 for createdAt. This is
   * a plain INSERT, so a constraint conflict makes the driver throw, whereas insertFromSync skips
   * the row. The result is the affected-row count.
   */
  public fun insert(
    id: String,
    productId: String,
    sourceMovementId: String?,
    sourceType: String,
    unitCostCents: Long,
    costIsEstimated: Long,
    quantityInitial: Double,
    quantityRemaining: Double,
    baseUnit: String,
    receivedAt: String,
    createdAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(1532722908, """
    |INSERT INTO inventory_lot(id, product_id, source_movement_id, source_type, unit_cost_cents,
    |    cost_is_estimated, quantity_initial, quantity_remaining, base_unit, received_at, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
      bindString(0, id)
      bindString(1, productId)
      // bindString accepts null, so a lot with no source movement stores NULL in
      // source_movement_id, which the readers then map back to null.
      bindString(2, sourceMovementId)
      bindString(3, sourceType)
      bindLong(4, unitCostCents)
      bindLong(5, costIsEstimated)
      bindDouble(6, quantityInitial)
      bindDouble(7, quantityRemaining)
      bindString(8, baseUnit)
      bindString(9, receivedAt)
      bindString(10, createdAt)
    }
    // Emitting inventory_lot after the statement wakes the live queries registered on that table,
    // such as SelectOpenFifoQuery and SelectLastReliableCostQuery, so observers see the new lot.
    notifyQueries(1532722908) { emit ->
      emit("inventory_lot")
    }
    return result
  }

  /**
   * Suma [delta] (positivo o negativo) a quantity_remaining del lote [id].
   */
  public fun applyRemainingDelta(delta: Double, id: String): QueryResult<Long> {
    // The addition happens inside SQL instead of as a separate read and write, so it starts from
    // whatever the row holds when the statement runs. For example, remaining 10.0 with delta -2.5
    // leaves 7.5, and an unknown id updates nothing and yields 0.
    val result = driver.execute(-80514259, """UPDATE inventory_lot SET quantity_remaining = quantity_remaining + ? WHERE id = ?""", 2) {
      bindDouble(0, delta)
      bindString(1, id)
    }
    notifyQueries(-80514259) { emit ->
      emit("inventory_lot")
    }
    return result
  }

  /**
   * Inserta un lote recibido por sincronización; si ya existe uno con el mismo id no lo toca
   * (INSERT OR IGNORE).
   */
  public fun insertFromSync(
    id: String,
    productId: String,
    sourceMovementId: String?,
    sourceType: String,
    unitCostCents: Long,
    costIsEstimated: Long,
    quantityInitial: Double,
    quantityRemaining: Double,
    baseUnit: String,
    receivedAt: String,
    createdAt: String,
  ): QueryResult<Long> {
    // OR IGNORE makes replaying the same sync payload repeatable. A second insert with an id
    // already present affects 0 rows and leaves the local row, including its quantity_remaining,
    // unchanged.
    val result = driver.execute(-1552480159, """
    |INSERT OR IGNORE INTO inventory_lot(id, product_id, source_movement_id, source_type, unit_cost_cents,
    |    cost_is_estimated, quantity_initial, quantity_remaining, base_unit, received_at, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
      bindString(0, id)
      bindString(1, productId)
      bindString(2, sourceMovementId)
      bindString(3, sourceType)
      bindLong(4, unitCostCents)
      bindLong(5, costIsEstimated)
      bindDouble(6, quantityInitial)
      bindDouble(7, quantityRemaining)
      bindString(8, baseUnit)
      bindString(9, receivedAt)
      bindString(10, createdAt)
    }
    notifyQueries(-1552480159) { emit ->
      emit("inventory_lot")
    }
    return result
  }

  /**
   * Deja en quantity_remaining el mínimo entre [quantityRemaining] y el valor local: el sync nunca
   * la aumenta.
   */
  public fun updateRemainingFromSync(quantityRemaining: Double?, id: String): QueryResult<Long> {
    // For example, a stored 5.0 with incoming 3.0 becomes 3.0, while incoming 7.0 leaves 5.0 in
    // place.
    val result = driver.execute(-1671119377, """UPDATE inventory_lot SET quantity_remaining = MIN(?, quantity_remaining) WHERE id = ?""", 2) {
      bindDouble(0, quantityRemaining)
      bindString(1, id)
    }
    notifyQueries(-1671119377) { emit ->
      emit("inventory_lot")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every lot with no filter. The notification afterwards makes open lot lists re-run
    // and come back empty.
    val result = driver.execute(1576649971, """DELETE FROM inventory_lot""", 0)
    notifyQueries(1576649971) { emit ->
      emit("inventory_lot")
    }
    return result
  }

  /**
   * Holds the bound product_id so that a re-run after a notification uses the same argument. It
   * registers only on inventory_lot, the one table its SQL reads.
   */
  private inner class SelectOpenFifoQuery<out T : Any>(
    public val product_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", listener = listener)
    }

    /**
     * The sort key strips Z and appends a dot so that times with and without fractional seconds
     * compare in time order as text. As raw text, 10:00:00Z against 10:00:00.5Z compares 'Z' with
     * '.', and 'Z' sorts after '.', so the earlier time would come second. As 10:00:00. against
     * 10:00:00.5., the first value is a prefix of the second and sorts first. rowid ASC then keeps
     * insertion order when keys are equal.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1183702923, """
    |SELECT inventory_lot.id, inventory_lot.product_id, inventory_lot.source_movement_id, inventory_lot.source_type, inventory_lot.unit_cost_cents, inventory_lot.cost_is_estimated, inventory_lot.quantity_initial, inventory_lot.quantity_remaining, inventory_lot.base_unit, inventory_lot.received_at, inventory_lot.created_at FROM inventory_lot
    |WHERE product_id = ? AND quantity_remaining > 0
    |ORDER BY (replace(received_at, 'Z', '') || '.') ASC, rowid ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryLot.sq:selectOpenFifo"
  }

  private inner class SelectByProductQuery<out T : Any>(
    public val product_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1181948473, """
    |SELECT inventory_lot.id, inventory_lot.product_id, inventory_lot.source_movement_id, inventory_lot.source_type, inventory_lot.unit_cost_cents, inventory_lot.cost_is_estimated, inventory_lot.quantity_initial, inventory_lot.quantity_remaining, inventory_lot.base_unit, inventory_lot.received_at, inventory_lot.created_at FROM inventory_lot WHERE product_id = ? ORDER BY received_at DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryLot.sq:selectByProduct"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1788995183, """
    |SELECT inventory_lot.id, inventory_lot.product_id, inventory_lot.source_movement_id, inventory_lot.source_type, inventory_lot.unit_cost_cents, inventory_lot.cost_is_estimated, inventory_lot.quantity_initial, inventory_lot.quantity_remaining, inventory_lot.base_unit, inventory_lot.received_at, inventory_lot.created_at FROM inventory_lot WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "InventoryLot.sq:selectById"
  }

  private inner class SelectLastPurchaseCostQuery<out T : Any>(
    public val product_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to purchase_item and purchase because the result depends only on them; writes to
     * inventory_lot in this class do not re-run it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("purchase_item", "purchase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("purchase_item", "purchase", listener = listener)
    }

    /**
     * Worked example: unit_cost_cents 12000 per box, expected_quantity 2 boxes and
     * quantity_expected_base 24 base units give 12000 × 2 / 24 = 1000 cents per unit. If either
     * quantity is 0, the CASE returns the raw 12000. Only the newest purchase by purchase_date
     * counts. If there is no PARTIAL or COMPLETE purchase, no row comes back, and
     * executeAsOneOrNull returns null.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1371770211, """
    |SELECT CAST(ROUND(
    |    CASE WHEN pi.expected_quantity > 0.0 AND pi.quantity_expected_base > 0.0
    |         THEN pi.unit_cost_cents * pi.expected_quantity / pi.quantity_expected_base
    |         ELSE pi.unit_cost_cents END
    |) AS INTEGER) AS unit_cost_cents
    |FROM purchase_item pi
    |INNER JOIN purchase pur ON pur.id = pi.purchase_id
    |WHERE pi.product_id = ? AND pur.status IN ('PARTIAL', 'COMPLETE')
    |ORDER BY pur.purchase_date DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryLot.sq:selectLastPurchaseCost"
  }

  private inner class SelectLastReliableCostQuery<out T : Any>(
    public val product_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", listener = listener)
    }

    /**
     * Uses the same normalized key as SelectOpenFifoQuery but in reverse, and rowid DESC makes the
     * later-inserted of two lots with equal received_at win. Lots with any cost_is_estimated other
     * than 0 are skipped; if none remain, no row is returned.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(613004332, """
    |SELECT unit_cost_cents FROM inventory_lot
    |WHERE product_id = ? AND cost_is_estimated = 0
    |ORDER BY (replace(received_at, 'Z', '') || '.') DESC, rowid DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryLot.sq:selectLastReliableCost"
  }

  private inner class SelectOpenWithOriginQuery<out T : Any>(
    public val product_id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables it reads, so a change to a movement's reference or folio also
     * re-runs the open-lot list.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", "inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", "inventory_movement", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1388259445, """
    |SELECT l.id                 AS id,
    |       l.unit_cost_cents    AS unit_cost_cents,
    |       l.cost_is_estimated  AS cost_is_estimated,
    |       l.quantity_remaining AS quantity_remaining,
    |       l.received_at        AS received_at,
    |       l.source_type        AS source_type,
    |       m.reference          AS source_ref,
    |       m.folio              AS source_folio
    |FROM inventory_lot l
    |LEFT JOIN inventory_movement m ON m.id = l.source_movement_id
    |WHERE l.product_id = ? AND l.quantity_remaining > 0
    |ORDER BY (replace(l.received_at, 'Z', '') || '.') ASC, l.rowid ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, product_id)
    }

    override fun toString(): String = "InventoryLot.sq:selectOpenWithOrigin"
  }

  private inner class SelectLotOriginQuery<out T : Any>(
    public val id: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", "inventory_movement", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", "inventory_movement", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(925286264, """
    |SELECT l.source_type AS source_type,
    |       m.reference   AS source_ref,
    |       m.folio       AS source_folio
    |FROM inventory_lot l
    |LEFT JOIN inventory_movement m ON m.id = l.source_movement_id
    |WHERE l.id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "InventoryLot.sq:selectLotOrigin"
  }

  /**
   * Keeps both bounds as fields, so a re-run after a notification covers the same window.
   */
  private inner class SelectForDayManifestQuery<out T : Any>(
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_lot", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_lot", listener = listener)
    }

    /**
     * created_at is compared as text, so both bounds must use the same format as the stored values
     * for the range to be chronological. Because the upper bound is exclusive, a lot created
     * exactly at toInstant falls into the next window, and adjacent windows never share an id.
     */
    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(669124705, """
    |SELECT id FROM inventory_lot
    |WHERE created_at >= ? AND created_at < ?
    |ORDER BY created_at ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, fromInstant)
      bindString(1, toInstant)
    }

    override fun toString(): String = "InventoryLot.sq:selectForDayManifest"
  }
}
