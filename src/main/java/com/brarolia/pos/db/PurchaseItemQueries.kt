/*
 * Reads and writes the purchase_item table through a SqlDriver, one row per product line of a
 * purchase. Each write (insert, addReceived, deleteByPurchaseId, upsertFromServer, deleteAll) runs
 * one statement and then calls notifyQueries for "purchase_item". That call wakes the listeners
 * registered by the two private Query classes, so observed queries run again. selectByPurchase
 * maps each cursor row by column position, either into a caller's mapper or into a Purchase_item.
 * selectLastCostForUnit also listens to "purchase" because it joins that table. Received amounts
 * start at zero on insert and grow through addReceived, while upsertFromServer overwrites them
 * with the values it is given.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class PurchaseItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 13 must follow the column order of the SELECT in SelectByPurchaseQuery.
   * Only product_name and sku are read without !!, so a NULL in any other column throws a
   * NullPointerException while the row is being mapped.
   */
  public fun <T : Any> selectByPurchase(purchase_id: String,
    mapper: (
      id: String,
      purchase_id: String,
      product_id: String,
      product_name: String?,
      sku: String?,
      expected_quantity: Double,
      received_quantity: Double,
      unit: String,
      base_unit: String,
      quantity_expected_base: Double,
      quantity_received_base: Double,
      unit_cost_cents: Long,
      line_total_cents: Long,
      status: String,
    ) -> T,
  ): Query<T> = SelectByPurchaseQuery(purchase_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getDouble(9)!!,
      cursor.getDouble(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * Passes the fourteen mapped values straight into the Purchase_item constructor in the same
   * positional order.
   */
  public fun selectByPurchase(purchase_id: String): Query<Purchase_item> =
      selectByPurchase(purchase_id) { id_, purchase_id_, product_id, product_name, sku,
      expected_quantity, received_quantity, unit, base_unit, quantity_expected_base,
      quantity_received_base, unit_cost_cents, line_total_cents, status ->
    Purchase_item(
      id_,
      purchase_id_,
      product_id,
      product_name,
      sku,
      expected_quantity,
      received_quantity,
      unit,
      base_unit,
      quantity_expected_base,
      quantity_received_base,
      unit_cost_cents,
      line_total_cents,
      status
    )
  }

  /**
   * Último costo unitario pagado por una presentación (`product_id` + `unit`).
   *
   * Recorre las piezas de compra más recientes primero (JOIN a `purchase` para usar su fecha)
   * y regresa el costo de la primera encontrada.
   *
   * Devuelve una fila sólo si hubo compra.
   */
  public fun selectLastCostForUnit(product_id: String, unit: String): Query<Long> =
      SelectLastCostForUnitQuery(product_id, unit) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Inserta una pieza (línea) a una compra.
   *
   * `quantity_received_base` arranca en 0.0; el avance se registra vía
   * `addReceived`.
   */
  public fun insert(
    id: String,
    purchase_id: String,
    product_id: String,
    product_name: String?,
    sku: String?,
    expected_quantity: Double,
    unit: String,
    base_unit: String,
    quantity_expected_base: Double,
    unit_cost_cents: Long,
    line_total_cents: Long,
  ): QueryResult<Long> {
    // Only 11 values are bound because received_quantity and quantity_received_base are literal
    // 0.0 and status is literal 'PENDING'. As a result, bind index 5 is expected_quantity and
    // index 6 jumps to unit. The count 11 must equal the number of ? placeholders.
    val result = driver.execute(287595387, """
        |INSERT INTO purchase_item(id, purchase_id, product_id, product_name, sku, expected_quantity,
        |    received_quantity, unit, base_unit, quantity_expected_base, quantity_received_base,
        |    unit_cost_cents, line_total_cents, status)
        |VALUES (?, ?, ?, ?, ?, ?, 0.0, ?, ?, ?, 0.0, ?, ?, 'PENDING')
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, purchase_id)
          bindString(2, product_id)
          bindString(3, product_name)
          bindString(4, sku)
          bindDouble(5, expected_quantity)
          bindString(6, unit)
          bindString(7, base_unit)
          bindDouble(8, quantity_expected_base)
          bindLong(9, unit_cost_cents)
          bindLong(10, line_total_cents)
        }
    // Notifying after the write makes every query listening on "purchase_item" run again,
    // including selectLastCostForUnit. Without this call those queries would keep showing stale
    // rows.
    notifyQueries(287595387) { emit -> emit("purchase_item") }
    return result
  }

  /**
   * Suma cantidad recibida (en base + unidad de pantalla) y fija el status dado.
   */
  public fun addReceived(
    received_quantity: Double,
    quantity_received_base: Double,
    status: String,
    id: String,
  ): QueryResult<Long> {
    // The quantities are added to the stored values, not assigned. Calling twice with 2.0 raises
    // received_quantity by 4.0, so a repeated call counts twice. Status is simply replaced. An id
    // that matches no row changes nothing.
    val result = driver.execute(-1047452128, """
        |UPDATE purchase_item
        |SET received_quantity = received_quantity + ?,
        |    quantity_received_base = quantity_received_base + ?,
        |    status = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindDouble(0, received_quantity)
          bindDouble(1, quantity_received_base)
          bindString(2, status)
          bindString(3, id)
        }
    notifyQueries(-1047452128) { emit -> emit("purchase_item") }
    return result
  }

  public fun deleteByPurchaseId(purchase_id: String): QueryResult<Long> {
    // Removes every line that belongs to one purchase in a single statement. Rows in the purchase
    // table are not touched here.
    val result = driver.execute(2115612864, """DELETE FROM purchase_item WHERE purchase_id = ?""",
        1) {
          bindString(0, purchase_id)
        }
    notifyQueries(2115612864) { emit -> emit("purchase_item") }
    return result
  }

  /**
   * Upsert con recepción vigente: guarda la pieza con sus `received_quantity` /
   * `quantity_received_base` y su status tal como llegan.
   */
  public fun upsertFromServer(
    id: String,
    purchase_id: String,
    product_id: String,
    product_name: String?,
    sku: String?,
    expected_quantity: Double,
    received_quantity: Double,
    unit: String,
    base_unit: String,
    quantity_expected_base: Double,
    quantity_received_base: Double,
    unit_cost_cents: Long,
    line_total_cents: Long,
    status: String,
  ): QueryResult<Long> {
    // With INSERT OR REPLACE, SQLite deletes any existing row that conflicts on a uniqueness
    // constraint and then inserts this one. Received quantities and status recorded locally
    // through addReceived are therefore replaced by the values passed in, not added to them.
    val result = driver.execute(113041502, """
        |INSERT OR REPLACE INTO purchase_item(id, purchase_id, product_id, product_name, sku, expected_quantity,
        |    received_quantity, unit, base_unit, quantity_expected_base, quantity_received_base,
        |    unit_cost_cents, line_total_cents, status)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, purchase_id)
          bindString(2, product_id)
          bindString(3, product_name)
          bindString(4, sku)
          bindDouble(5, expected_quantity)
          bindDouble(6, received_quantity)
          bindString(7, unit)
          bindString(8, base_unit)
          bindDouble(9, quantity_expected_base)
          bindDouble(10, quantity_received_base)
          bindLong(11, unit_cost_cents)
          bindLong(12, line_total_cents)
          bindString(13, status)
        }
    notifyQueries(113041502) { emit -> emit("purchase_item") }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Takes no bound parameters and clears the lines of every purchase at once.
    val result = driver.execute(-679759884, """DELETE FROM purchase_item""", 0)
    notifyQueries(-679759884) { emit -> emit("purchase_item") }
    return result
  }

  /**
   * Listens only on "purchase_item", so a change that touches only other tables does not make it
   * run again.
   */
  private inner class SelectByPurchaseQuery<out T : Any>(
    public val purchase_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("purchase_item", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("purchase_item", listener = listener)
    }

    /**
     * purchase_id is bound on every execution, so each run after a notification filters by the
     * same purchase.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1260274390,
        """SELECT purchase_item.id, purchase_item.purchase_id, purchase_item.product_id, purchase_item.product_name, purchase_item.sku, purchase_item.expected_quantity, purchase_item.received_quantity, purchase_item.unit, purchase_item.base_unit, purchase_item.quantity_expected_base, purchase_item.quantity_received_base, purchase_item.unit_cost_cents, purchase_item.line_total_cents, purchase_item.status FROM purchase_item WHERE purchase_id = ?""",
        mapper, 1) {
      bindString(0, purchase_id)
    }

    override fun toString(): String = "PurchaseItem.sq:selectByPurchase"
  }

  /**
   * Listens on both "purchase_item" and "purchase" because the chosen row depends on purchase
   * dates. An edit to a purchase alone makes it run again.
   */
  private inner class SelectLastCostForUnitQuery<out T : Any>(
    public val product_id: String,
    public val unit: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("purchase_item", "purchase", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("purchase_item", "purchase", listener = listener)
    }

    /**
     * Suppose two purchases share a purchase_date, with created_at values ending in "10:00:00Z"
     * and "10:00:00.500Z". Compared raw, 'Z' sorts after '.', so the whole-second row wins DESC
     * even though it is the earlier one. After normalizing, the values are "10:00:00." and
     * "10:00:00.500.". The first is now a prefix of the second, so it sorts lower and the later
     * instant wins. LIMIT 1 returns no row when the product and unit were never purchased.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-339085492,
        """
        |SELECT pi.unit_cost_cents
        |FROM purchase_item pi
        |INNER JOIN purchase pur ON pur.id = pi.purchase_id
        |WHERE pi.product_id = ? AND pi.unit = ?
        |-- El desempate va normalizado (`B4-10`): `purchase_date` es fecha pelada, asi que entre dos compras
        |-- del MISMO dia decide `created_at`, y ese texto ISO no ordena por tiempo cuando el instante cae en
        |-- un segundo exacto. La fecha se deja cruda a proposito: es la clave principal y conserva su indice.
        |ORDER BY pur.purchase_date DESC, (replace(pur.created_at, 'Z', '') || '.') DESC
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      // Binds in WHERE-clause order: product_id first, then unit.
      bindString(0, product_id)
      bindString(1, unit)
    }

    /**
     * Appears when the query is printed, naming the query it runs.
     */
    override fun toString(): String = "PurchaseItem.sq:selectLastCostForUnit"
  }
}
