/*
 * Reads and writes product_active_lot, which links a product_id to a lot_id. Every write runs
 * through driver.execute and then calls notifyQueries with that table's name. This wakes the
 * listeners that SelectLotIdQuery registers on the same table, so observed lookups re-run after
 * any upsert or delete.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ProductActiveLotQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The Query is empty when the product has no row. lot_id is read as non-null.
   */
  public fun selectLotId(product_id: String): Query<String> = SelectLotIdQuery(product_id) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE makes SQLite delete any row that conflicts on a unique or primary key before
   * inserting the new one, so repeated calls replace rather than fail. set_by_user_id may be null.
   */
  public fun upsert(
    product_id: String,
    lot_id: String,
    set_by_user_id: String?,
    set_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(160178809,
        """
        |INSERT OR REPLACE INTO product_active_lot(product_id, lot_id, set_by_user_id, set_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, product_id)
          bindString(1, lot_id)
          bindString(2, set_by_user_id)
          bindString(3, set_at)
        }
    // Notification comes after the write, so re-run listeners read the updated table.
    notifyQueries(160178809) { emit ->
      emit("product_active_lot")
    }
    return result
  }

  /**
   * A product with no row deletes nothing, and the result reports 0 changed rows.
   */
  public fun deleteByProduct(product_id: String): QueryResult<Long> {
    val result = driver.execute(2002169123,
        """DELETE FROM product_active_lot WHERE product_id = ?""", 1) {
          bindString(0, product_id)
        }
    notifyQueries(2002169123) { emit ->
      emit("product_active_lot")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Clears every mapping. Observers are still notified even when the table was already empty.
    val result = driver.execute(1228018284, """DELETE FROM product_active_lot""", 0)
    notifyQueries(1228018284) { emit ->
      emit("product_active_lot")
    }
    return result
  }

  /**
   * Keeps product_id so that each re-execution after a notification binds the same key.
   */
  private inner class SelectLotIdQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("product_active_lot", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("product_active_lot", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 357099942,
      sql = """SELECT lot_id FROM product_active_lot WHERE product_id = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, product_id)
    }

    override fun toString(): String = "ProductActiveLot.sq:selectLotId"
  }
}
