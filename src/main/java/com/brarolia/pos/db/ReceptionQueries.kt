/*
 * Reads and writes the reception table through a SqlDriver. Each write runs driver.execute and
 * then calls notifyQueries with the table name "reception". Any live SelectByPurchaseQuery
 * registers its listeners under that same name, so it learns its results may be stale. Reads are
 * lazy: selectByPurchase only builds a Query, and the SELECT runs each time that Query is
 * executed.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ReceptionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 7 follow the SELECT list. The first seven use !!, so a NULL in any of
   * them throws, while synced_at stays nullable.
   */
  public fun <T : Any> selectByPurchase(purchase_id: String, mapper: (
    id: String,
    folio: String,
    purchase_id: String,
    branch_id: String,
    reception_date: String,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByPurchaseQuery(purchase_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Maps each row into a Reception in the same column order.
   */
  public fun selectByPurchase(purchase_id: String): Query<Reception> = selectByPurchase(purchase_id) {
      id, folio, purchase_id_, branch_id, reception_date, user_id, created_at, synced_at ->
    Reception(
      id,
      folio,
      purchase_id_,
      branch_id,
      reception_date,
      user_id,
      created_at,
      synced_at
    )
  }

  public fun insert(
    id: String,
    folio: String,
    purchase_id: String,
    branch_id: String,
    reception_date: String,
    user_id: String,
    created_at: String,
  ): QueryResult<Long> {
    // New rows always start with synced_at NULL; only upsertFromServer stores a value there.
    val result = driver.execute(-1335365354, """
        |INSERT INTO reception(id, folio, purchase_id, branch_id, reception_date, user_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, NULL)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, purchase_id)
          bindString(3, branch_id)
          bindString(4, reception_date)
          bindString(5, user_id)
          bindString(6, created_at)
        }
    notifyQueries(-1335365354) { emit ->
      emit("reception")
    }
    return result
  }

  public fun deleteByPurchaseId(purchase_id: String): QueryResult<Long> {
    // Removes every reception of the purchase; no matching rows just gives a count of zero.
    val result = driver.execute(-50678309, """DELETE FROM reception WHERE purchase_id = ?""", 1)
    {
          bindString(0, purchase_id)
        }
    notifyQueries(-50678309) { emit ->
      emit("reception")
    }
    return result
  }

  public fun upsertFromServer(
    id: String,
    folio: String,
    purchase_id: String,
    branch_id: String,
    reception_date: String,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE deletes any row that collides on a unique or primary key and inserts these
    // values, so repeated calls with one key leave a single row.
    val result = driver.execute(-255692743, """
        |INSERT OR REPLACE INTO reception(id, folio, purchase_id, branch_id, reception_date, user_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, purchase_id)
          bindString(3, branch_id)
          bindString(4, reception_date)
          bindString(5, user_id)
          bindString(6, created_at)
          bindString(7, synced_at)
        }
    notifyQueries(-255692743) { emit ->
      emit("reception")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Has no WHERE clause, and it still notifies reception listeners.
    val result = driver.execute(-1856343943, """DELETE FROM reception""", 0)
    notifyQueries(-1856343943) { emit ->
      emit("reception")
    }
    return result
  }

  /**
   * Listeners attach per table, not per purchase, so any reception write refreshes every such
   * query.
   */
  private inner class SelectByPurchaseQuery<out T : Any>(
    public val purchase_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("reception", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("reception", listener = listener)
    }

    /**
     * created_at is compared as text, so ascending order is chronological only if stored
     * timestamps sort lexically.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(891540145, """
        |SELECT reception.id, reception.folio, reception.purchase_id, reception.branch_id, reception.reception_date, reception.user_id, reception.created_at, reception.synced_at FROM reception WHERE purchase_id = ? ORDER BY created_at ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, purchase_id)
    }

    override fun toString(): String = "Reception.sq:selectByPurchase"
  }
}
