/*
 * Stores one running folio number per branch and register pair in the folio_sequence table, and
 * offers SQL reads and writes over a SqlDriver. A caller creates the row with insertStart (value
 * 1) or insertAt (any value), then advances it with increment or overwrites it with setNumber.
 * selectCurrentNumber reads the value back as an observable Query. Each write notifies listeners
 * on folio_sequence, the table SelectCurrentNumberQuery subscribes to, so live readers re-run. The
 * update methods change nothing when the pair has no row, so an insert must come first.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class FolioSequenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectCurrentNumber(branch_id: String, register_id: String): Query<Long> =
      SelectCurrentNumberQuery(branch_id, register_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertStart(
    branch_id: String,
    register_id: String,
    updated_at: String,
  ): QueryResult<Long> {
    // The start value is the literal 1, so insertStart followed by two increment calls leaves
    // last_number at 3.
    val result = driver.execute(723270225, """
        |INSERT INTO folio_sequence(branch_id, register_id, last_number, updated_at)
        |VALUES (?, ?, 1, ?)
        """.trimMargin(), 3) {
          bindString(0, branch_id)
          bindString(1, register_id)
          bindString(2, updated_at)
        }
    notifyQueries(723270225) { emit ->
      emit("folio_sequence")
    }
    return result
  }

  public fun increment(
    updated_at: String,
    branch_id: String,
    register_id: String,
  ): QueryResult<Long> {
    // The addition happens inside the UPDATE statement rather than as a read and then a write in
    // Kotlin. The returned value is the affected row count, which is 0 when the pair has no row.
    val result = driver.execute(471274135, """
        |UPDATE folio_sequence
        |SET last_number = last_number + 1, updated_at = ?
        |WHERE branch_id = ? AND register_id = ?
        """.trimMargin(), 3) {
          bindString(0, updated_at)
          bindString(1, branch_id)
          bindString(2, register_id)
        }
    notifyQueries(471274135) { emit ->
      emit("folio_sequence")
    }
    return result
  }

  public fun insertAt(
    branch_id: String,
    register_id: String,
    last_number: Long,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1847129252, """
        |INSERT INTO folio_sequence(branch_id, register_id, last_number, updated_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, branch_id)
          bindString(1, register_id)
          bindLong(2, last_number)
          bindString(3, updated_at)
        }
    notifyQueries(1847129252) { emit ->
      emit("folio_sequence")
    }
    return result
  }

  public fun setNumber(
    last_number: Long,
    updated_at: String,
    branch_id: String,
    register_id: String,
  ): QueryResult<Long> {
    // Unlike insertAt, the number comes first in the parameter list, matching the placeholder
    // order in the SQL.
    val result = driver.execute(-2037008013, """
        |UPDATE folio_sequence
        |SET last_number = ?, updated_at = ?
        |WHERE branch_id = ? AND register_id = ?
        """.trimMargin(), 4) {
          bindLong(0, last_number)
          bindString(1, updated_at)
          bindString(2, branch_id)
          bindString(3, register_id)
        }
    notifyQueries(-2037008013) { emit ->
      emit("folio_sequence")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Clears the rows for every branch and register, so selectCurrentNumber finds none until a row
    // is inserted again.
    val result = driver.execute(1452187422, """DELETE FROM folio_sequence""", 0)
    notifyQueries(1452187422) { emit ->
      emit("folio_sequence")
    }
    return result
  }

  private inner class SelectCurrentNumberQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("folio_sequence", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("folio_sequence", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-630165586,
        """SELECT last_number FROM folio_sequence WHERE branch_id = ? AND register_id = ?""",
        mapper, 2) {
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    override fun toString(): String = "FolioSequence.sq:selectCurrentNumber"
  }
}
