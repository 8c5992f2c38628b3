/*
 * Reads and writes reception_item rows through a SqlDriver. Each write runs one SQL statement and
 * then notifies listeners registered on the reception_item table, so any live selectByReception
 * query can re-run and see the change. Reads go through selectByReception, which returns a Query
 * that runs only when the caller executes it. Its cursor columns are mapped by position in the
 * order of the SELECT list, and the overload without a mapper wraps each row in Reception_item.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ReceptionItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Indexes 0–8 must follow the SELECT column order; the !! assertions expect every column except
   * product_name and unit_cost_cents to be non-null.
   */
  public fun <T : Any> selectByReception(reception_id: String, mapper: (
    id: String,
    reception_id: String,
    purchase_item_id: String,
    product_id: String,
    product_name: String?,
    received_quantity: Double,
    unit: String,
    quantity_base: Double,
    unit_cost_cents: Long?,
  ) -> T): Query<T> = SelectByReceptionQuery(reception_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getDouble(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)
    )
  }

  /**
   * reception_id_ keeps the lambda parameter from shadowing this method's reception_id argument.
   */
  public fun selectByReception(reception_id: String): Query<Reception_item> =
      selectByReception(reception_id) { id, reception_id_, purchase_item_id, product_id,
      product_name, received_quantity, unit, quantity_base, unit_cost_cents ->
    Reception_item(
      id,
      reception_id_,
      purchase_item_id,
      product_id,
      product_name,
      received_quantity,
      unit,
      quantity_base,
      unit_cost_cents
    )
  }

  public fun insert(
    id: String,
    reception_id: String,
    purchase_item_id: String,
    product_id: String,
    product_name: String?,
    received_quantity: Double,
    unit: String,
    quantity_base: Double,
    unit_cost_cents: Long?,
  ): QueryResult<Long> {
    // 9 is the number of bound parameters; it must match the nine ? placeholders, which are bound
    // by index 0–8 below.
    val result = driver.execute(1323371785, """
        |INSERT INTO reception_item(id, reception_id, purchase_item_id, product_id, product_name,
        |    received_quantity, unit, quantity_base, unit_cost_cents)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, reception_id)
          bindString(2, purchase_item_id)
          bindString(3, product_id)
          // A null product_name or unit_cost_cents is bound as SQL NULL.
          bindString(4, product_name)
          bindDouble(5, received_quantity)
          bindString(6, unit)
          bindDouble(7, quantity_base)
          bindLong(8, unit_cost_cents)
        }
    // Emitting the table name lets selectByReception queries registered on reception_item know
    // their results may have changed.
    notifyQueries(1323371785) { emit ->
      emit("reception_item")
    }
    // The result carries the row count reported by the driver.
    return result
  }

  public fun deleteByReceptionId(reception_id: String): QueryResult<Long> {
    // Removes every item of one reception; an id with no items deletes nothing and reports zero
    // rows.
    val result = driver.execute(-1504350408, """DELETE FROM reception_item WHERE reception_id = ?""", 1) {
          bindString(0, reception_id)
        }
    notifyQueries(-1504350408) { emit ->
      emit("reception_item")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // There is no WHERE clause and no parameters, so the whole table is cleared and no binder is
    // passed.
    val result = driver.execute(1089858470, """DELETE FROM reception_item""", 0)
    notifyQueries(1089858470) { emit ->
      emit("reception_item")
    }
    return result
  }

  /**
   * Keeps reception_id so every execution binds the same id; listeners use the table name that the
   * write methods emit.
   */
  private inner class SelectByReceptionQuery<out T : Any>(
    public val reception_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reception_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reception_item", listener = listener)
    }

    /**
     * The caller's cursor consumer receives the rows, and the single parameter is the stored
     * reception_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-634780340, """
    |SELECT reception_item.id, reception_item.reception_id, reception_item.purchase_item_id, reception_item.product_id, reception_item.product_name, reception_item.received_quantity, reception_item.unit, reception_item.quantity_base, reception_item.unit_cost_cents FROM reception_item WHERE reception_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, reception_id)
    }

    /**
     * This label identifies the query when it is printed.
     */
    override fun toString(): String = "ReceptionItem.sq:selectByReception"
  }
}
