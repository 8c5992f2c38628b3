/*
 * Reads and writes the day_seal table, whose rows are found by business date and register id. Each
 * select builds a private Query subclass that binds its parameters each time it runs and listens
 * on the "day_seal" table key. Every write method calls notifyQueries with that same key after the
 * statement runs, so live queries on the table are told to re-run. The typed overloads map cursor
 * columns by position into Day_seal; the generic ones let a caller supply its own mapper.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class DaySealQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads columns 0 to 11 in the SELECT's column order. Only sealed_at, verified_at and
   * ack_json may be null; a NULL in any other column makes the !! throw when that row is mapped.
   * Reordering the SELECT list without changing these indexes would pass values to the wrong
   * parameters.
   */
  public fun <T : Any> selectByDay(
    business_date: String,
    register_id: String,
    mapper: (
      business_date: String,
      register_id: String,
      branch_id: String,
      tenant_id: String,
      close_id: String,
      status: String,
      sealed_at: String?,
      verified_at: String?,
      documents_expected: Long,
      documents_present: Long,
      ack_json: String?,
      updated_at: String,
    ) -> T,
  ): Query<T> = SelectByDayQuery(business_date, register_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!
    )
  }

  /**
   * The trailing underscores on business_date_ and register_id_ keep the lambda parameters
   * distinct from the method's own parameters of the same names.
   */
  public fun selectByDay(business_date: String, register_id: String): Query<Day_seal> =
      selectByDay(business_date, register_id) { business_date_, register_id_, branch_id, tenant_id,
      close_id, status, sealed_at, verified_at, documents_expected, documents_present, ack_json,
      updated_at ->
    Day_seal(
      business_date_,
      register_id_,
      branch_id,
      tenant_id,
      close_id,
      status,
      sealed_at,
      verified_at,
      documents_expected,
      documents_present,
      ack_json,
      updated_at
    )
  }

  /**
   * Returns the tenant's rows newest business_date first, capped at limit rows. The order compares
   * business_date as it is stored, so it is chronological only when dates sort as text, as ISO
   * yyyy-MM-dd strings do.
   */
  public fun <T : Any> selectRecent(
    tenant_id: String,
    limit: Long,
    mapper: (
      business_date: String,
      register_id: String,
      branch_id: String,
      tenant_id: String,
      close_id: String,
      status: String,
      sealed_at: String?,
      verified_at: String?,
      documents_expected: Long,
      documents_present: Long,
      ack_json: String?,
      updated_at: String,
    ) -> T,
  ): Query<T> = SelectRecentQuery(tenant_id, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!
    )
  }

  public fun selectRecent(tenant_id: String, limit: Long): Query<Day_seal> =
      selectRecent(tenant_id, limit) { business_date, register_id, branch_id, tenant_id_, close_id,
      status, sealed_at, verified_at, documents_expected, documents_present, ack_json, updated_at ->
    Day_seal(
      business_date,
      register_id,
      branch_id,
      tenant_id_,
      close_id,
      status,
      sealed_at,
      verified_at,
      documents_expected,
      documents_present,
      ack_json,
      updated_at
    )
  }

  /**
   * COUNT(*) always returns exactly one row, so the !! cannot fail, and the result is 0 when the
   * tenant has no INCOMPLETE rows.
   */
  public fun countIncomplete(tenant_id: String): Query<Long> =
      CountIncompleteQuery(tenant_id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    business_date: String,
    register_id: String,
    branch_id: String,
    tenant_id: String,
    close_id: String,
    status: String,
    sealed_at: String?,
    verified_at: String?,
    documents_expected: Long,
    documents_present: Long,
    ack_json: String?,
    updated_at: String,
  ): QueryResult<Long> {
    // On a uniqueness conflict, INSERT OR REPLACE deletes the existing row and inserts this one.
    // Every column, ack_json included, then takes the values passed here.
    val result = driver.execute(1722166262, """
        |INSERT OR REPLACE INTO day_seal(business_date, register_id, branch_id, tenant_id, close_id,
        |    status, sealed_at, verified_at, documents_expected, documents_present, ack_json, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, business_date)
          bindString(1, register_id)
          bindString(2, branch_id)
          bindString(3, tenant_id)
          bindString(4, close_id)
          bindString(5, status)
          bindString(6, sealed_at)
          bindString(7, verified_at)
          bindLong(8, documents_expected)
          bindLong(9, documents_present)
          bindString(10, ack_json)
          bindString(11, updated_at)
        }
    // Notifying after the write makes listeners registered on "day_seal" re-query. Without this
    // call, observers of selectByDay, selectRecent and countIncomplete would keep showing stale
    // results.
    notifyQueries(1722166262) { emit ->
      emit("day_seal")
    }
    return result
  }

  public fun insertFromServerIfAbsent(
    business_date: String,
    register_id: String,
    branch_id: String,
    tenant_id: String,
    close_id: String,
    status: String,
    sealed_at: String?,
    verified_at: String?,
    documents_expected: Long,
    documents_present: Long,
    updated_at: String,
  ): QueryResult<Long> {
    // OR IGNORE leaves any conflicting row untouched, including its ack_json, and then reports
    // zero changed rows. A new row always gets ack_json as NULL. Because ack_json is a literal in
    // the SQL, only 11 values are bound, and updated_at moves to index 10.
    val result = driver.execute(-753674493, """
        |INSERT OR IGNORE INTO day_seal(business_date, register_id, branch_id, tenant_id, close_id,
        |    status, sealed_at, verified_at, documents_expected, documents_present, ack_json, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?)
        """.trimMargin(), 11) {
          bindString(0, business_date)
          bindString(1, register_id)
          bindString(2, branch_id)
          bindString(3, tenant_id)
          bindString(4, close_id)
          bindString(5, status)
          bindString(6, sealed_at)
          bindString(7, verified_at)
          bindLong(8, documents_expected)
          bindLong(9, documents_present)
          bindString(10, updated_at)
        }
    notifyQueries(-753674493) { emit ->
      emit("day_seal")
    }
    return result
  }

  /**
   * The parameter order follows the SQL: the eight SET values come first and the two WHERE keys
   * come last. tenant_id and ack_json are never changed here. If no row matches, nothing is
   * inserted and the result is 0. Called after insertFromServerIfAbsent, it lets a caller apply
   * server data while keeping a local ack_json.
   */
  public fun updateFromServer(
    branch_id: String,
    close_id: String,
    status: String,
    sealed_at: String?,
    verified_at: String?,
    documents_expected: Long,
    documents_present: Long,
    updated_at: String,
    business_date: String,
    register_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1551810755, """
        |UPDATE day_seal SET
        |    branch_id = ?,
        |    close_id = ?,
        |    status = ?,
        |    sealed_at = ?,
        |    verified_at = ?,
        |    documents_expected = ?,
        |    documents_present = ?,
        |    updated_at = ?
        |WHERE business_date = ? AND register_id = ?
        """.trimMargin(), 10) {
          // Indexes 0 to 7 fill the SET clause in order, and 8 and 9 fill the WHERE clause.
          bindString(0, branch_id)
          bindString(1, close_id)
          bindString(2, status)
          bindString(3, sealed_at)
          bindString(4, verified_at)
          bindLong(5, documents_expected)
          bindLong(6, documents_present)
          bindString(7, updated_at)
          bindString(8, business_date)
          bindString(9, register_id)
        }
    notifyQueries(-1551810755) { emit ->
      emit("day_seal")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // There is no WHERE clause, so this removes the rows of every tenant and register.
    val result = driver.execute(-1574421553, """DELETE FROM day_seal""", 0)
    notifyQueries(-1574421553) { emit ->
      emit("day_seal")
    }
    return result
  }

  /**
   * The parameters are stored as fields and bound inside execute, so each re-run after a
   * notification uses the same business date and register id.
   */
  private inner class SelectByDayQuery<out T : Any>(
    public val business_date: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by table name, which must match the string that the write methods
     * emit, or change notifications would never reach this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("day_seal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("day_seal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(147928514,
        """SELECT day_seal.business_date, day_seal.register_id, day_seal.branch_id, day_seal.tenant_id, day_seal.close_id, day_seal.status, day_seal.sealed_at, day_seal.verified_at, day_seal.documents_expected, day_seal.documents_present, day_seal.ack_json, day_seal.updated_at FROM day_seal WHERE business_date = ? AND register_id = ?""",
        mapper, 2) {
      bindString(0, business_date)
      bindString(1, register_id)
    }

    override fun toString(): String = "DaySeal.sq:selectByDay"
  }

  /**
   * The field named value holds the row limit and is bound to LIMIT. SQLite treats a negative
   * LIMIT as no limit.
   */
  private inner class SelectRecentQuery<out T : Any>(
    public val tenant_id: String,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("day_seal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("day_seal", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(731339774,
        """
        |SELECT day_seal.business_date, day_seal.register_id, day_seal.branch_id, day_seal.tenant_id, day_seal.close_id, day_seal.status, day_seal.sealed_at, day_seal.verified_at, day_seal.documents_expected, day_seal.documents_present, day_seal.ack_json, day_seal.updated_at FROM day_seal
        |WHERE tenant_id = ?
        |ORDER BY business_date DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, tenant_id)
      bindLong(1, value)
    }

    override fun toString(): String = "DaySeal.sq:selectRecent"
  }

  private inner class CountIncompleteQuery<out T : Any>(
    public val tenant_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("day_seal", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("day_seal", listener = listener)
    }

    /**
     * The status literal is compared exactly, and SQLite's default text comparison is
     * case-sensitive. Rows count only when they are stored with status spelled INCOMPLETE in that
     * case.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1791413478,
        """SELECT COUNT(*) FROM day_seal WHERE tenant_id = ? AND status = 'INCOMPLETE'""", mapper,
        1) {
      bindString(0, tenant_id)
    }

    override fun toString(): String = "DaySeal.sq:countIncomplete"
  }
}
