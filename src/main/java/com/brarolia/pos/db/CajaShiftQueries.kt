/*
 * Stores and reads cash-register shifts in the local SQLite table caja_shift through a SQLDelight
 * SqlDriver. Three read methods return lazy Query objects: the open shift for a tenant and
 * register, a shift by id, and the most recently closed shift. Each maps cursor columns 0 to 14 by
 * position into a caller's mapper or into Caja_shift. Writes open a shift, close it, stamp its
 * sync time, merge rows from a server, or empty the table, and each then emits "caja_shift"
 * through notifyQueries. Every read query listens on that same table key, so any write tells all
 * live queries to re-run.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Inherits from TransacterImpl, which supplies driver, notifyQueries and transaction support; one
 * instance serves all caja_shift statements.
 */
public class CajaShiftQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a Query whose SQL runs only when the caller executes it. The cursor indices must follow
   * the SELECT column order in CurrentOpenQuery. Columns 10, 11 and 14 (closed_at, cash_close_id,
   * synced_at) are read as nullable; every other column goes through !!, so a NULL there throws
   * NullPointerException while mapping. LIMIT 1 yields zero or one row, and with no ORDER BY,
   * several OPEN rows for the same pair give an unspecified one.
   */
  public fun <T : Any> currentOpen(
    tenantId: String,
    registerId: String,
    mapper: (
      id: String,
      tenant_id: String,
      branch_id: String,
      register_id: String,
      business_date: String,
      cashier_user_id: String,
      cashier_name: String,
      opening_fund_cents: Long,
      opened_at: String,
      status: String,
      closed_at: String?,
      cash_close_id: String?,
      created_at: String,
      updated_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = CurrentOpenQuery(tenantId, registerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14),
    )
  }

  /**
   * Convenience overload that passes the fifteen mapped values straight into Caja_shift in the
   * same order.
   */
  public fun currentOpen(tenantId: String, registerId: String): Query<Caja_shift> = currentOpen(tenantId, registerId) { id, tenant_id, branch_id, register_id, business_date, cashier_user_id, cashier_name, opening_fund_cents, opened_at, status, closed_at, cash_close_id, created_at, updated_at, synced_at ->
      Caja_shift(
      id,
      tenant_id,
      branch_id,
      register_id,
      business_date,
      cashier_user_id,
      cashier_name,
      opening_fund_cents,
      opened_at,
      status,
      closed_at,
      cash_close_id,
      created_at,
      updated_at,
      synced_at
      )
    }

  /**
   * Looks a shift up by its id alone, with no tenant filter. It uses the same positional mapping
   * and null rules as currentOpen.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    business_date: String,
    cashier_user_id: String,
    cashier_name: String,
    opening_fund_cents: Long,
    opened_at: String,
    status: String,
    closed_at: String?,
    cash_close_id: String?,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14),
    )
  }

  /**
   * The lambda names its first parameter id_ so it does not shadow this function's id argument.
   */
  public fun selectById(id: String): Query<Caja_shift> = selectById(id) { id_, tenant_id, branch_id, register_id, business_date, cashier_user_id, cashier_name, opening_fund_cents, opened_at, status, closed_at, cash_close_id, created_at, updated_at, synced_at ->
      Caja_shift(
      id_,
      tenant_id,
      branch_id,
      register_id,
      business_date,
      cashier_user_id,
      cashier_name,
      opening_fund_cents,
      opened_at,
      status,
      closed_at,
      cash_close_id,
      created_at,
      updated_at,
      synced_at
      )
    }

  /**
   * Returns the CLOSED shift for the tenant and register with the greatest closed_at. SQLite
   * compares these values as text, so the newest is found only when closed_at strings share one
   * sortable fixed-width format. A NULL closed_at sorts last under DESC and is picked only if no
   * closed row has a value.
   */
  public fun <T : Any> lastClosed(
    tenantId: String,
    registerId: String,
    mapper: (
      id: String,
      tenant_id: String,
      branch_id: String,
      register_id: String,
      business_date: String,
      cashier_user_id: String,
      cashier_name: String,
      opening_fund_cents: Long,
      opened_at: String,
      status: String,
      closed_at: String?,
      cash_close_id: String?,
      created_at: String,
      updated_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = LastClosedQuery(tenantId, registerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getString(13)!!,
      cursor.getString(14),
    )
  }

  /**
   * Overload that builds Caja_shift from the lastClosed columns.
   */
  public fun lastClosed(tenantId: String, registerId: String): Query<Caja_shift> =
      lastClosed(tenantId, registerId) { id, tenant_id, branch_id, register_id, business_date, cashier_user_id, cashier_name, opening_fund_cents, opened_at, status, closed_at, cash_close_id, created_at, updated_at, synced_at ->
      Caja_shift(
      id,
      tenant_id,
      branch_id,
      register_id,
      business_date,
      cashier_user_id,
      cashier_name,
      opening_fund_cents,
      opened_at,
      status,
      closed_at,
      cash_close_id,
      created_at,
      updated_at,
      synced_at
      )
    }

  /**
   * Creates a shift in state OPEN. The SQL fixes status, closed_at, cash_close_id and synced_at,
   * so only eleven values are bound. The returned QueryResult carries the driver's affected-row
   * count.
   */
  public fun insertOpen(
    id: String,
    tenantId: String,
    branchId: String,
    registerId: String,
    businessDate: String,
    cashierUserId: String,
    cashierName: String,
    openingFundCents: Long,
    openedAt: String,
    createdAt: String,
    updatedAt: String,
  ): QueryResult<Long> {
    // The leading number identifies this statement to the driver, which can use it to cache the
    // prepared statement. notifyQueries below reuses the same identifier.
    val result = driver.execute(1_525_386_398,
        """
        |INSERT INTO caja_shift(id, tenant_id, branch_id, register_id, business_date,
        |    cashier_user_id, cashier_name, opening_fund_cents, opened_at, status,
        |    closed_at, cash_close_id, created_at, updated_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'OPEN', NULL, NULL, ?, ?, NULL)
        """
            .trimMargin(), 11) {
          // Bind indices are zero-based and follow the order of the ? markers. Because status and
          // the three NULLs are literals, createdAt lands at index 9 rather than 13.
          bindString(0, id)
          bindString(1, tenantId)
          bindString(2, branchId)
          bindString(3, registerId)
          bindString(4, businessDate)
          bindString(5, cashierUserId)
          bindString(6, cashierName)
          bindLong(7, openingFundCents)
          bindString(8, openedAt)
          bindString(9, createdAt)
          bindString(10, updatedAt)
        }
    // Runs after the insert so that listening Query objects re-read the table and can see the new
    // OPEN shift.
    notifyQueries(1_525_386_398) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * Sets status to CLOSED whatever the row's current status is, so closing an already closed shift
   * overwrites closed_at and cash_close_id. A null closedAt or cashCloseId is stored as NULL. An
   * unknown id changes nothing and the result reports 0 rows.
   */
  public fun closeShift(
    closedAt: String?,
    cashCloseId: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_513_632_411,
        """
        |UPDATE caja_shift
        |SET status = 'CLOSED', closed_at = ?, cash_close_id = ?, updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, closedAt)
          bindString(1, cashCloseId)
          bindString(2, updatedAt)
          bindString(3, id)
        }
    notifyQueries(-1_513_632_411) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * Stamps the sync time of one shift; passing null clears it back to NULL.
   */
  public fun updateSyncedAt(syncedAt: String?, id: String): QueryResult<Long> {
    val result = driver.execute(444_940_465, """UPDATE caja_shift SET synced_at = ? WHERE id = ?""",
        2) {
          bindString(0, syncedAt)
          bindString(1, id)
        }
    notifyQueries(444_940_465) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * Copies a server row in verbatim, all fifteen columns. With INSERT OR IGNORE, a row that would
   * break a uniqueness constraint is silently skipped, the local values stay, and the result
   * reports 0. Listeners are notified whether or not a row was added.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    tenantId: String,
    branchId: String,
    registerId: String,
    businessDate: String,
    cashierUserId: String,
    cashierName: String,
    openingFundCents: Long,
    openedAt: String,
    status: String,
    closedAt: String?,
    cashCloseId: String?,
    createdAt: String,
    updatedAt: String,
    syncedAt: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-146_380_617,
        """
        |INSERT OR IGNORE INTO caja_shift(id, tenant_id, branch_id, register_id, business_date,
        |    cashier_user_id, cashier_name, opening_fund_cents, opened_at, status,
        |    closed_at, cash_close_id, created_at, updated_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """
            .trimMargin(), 15) {
          bindString(0, id)
          bindString(1, tenantId)
          bindString(2, branchId)
          bindString(3, registerId)
          bindString(4, businessDate)
          bindString(5, cashierUserId)
          bindString(6, cashierName)
          bindLong(7, openingFundCents)
          bindString(8, openedAt)
          bindString(9, status)
          bindString(10, closedAt)
          bindString(11, cashCloseId)
          bindString(12, createdAt)
          bindString(13, updatedAt)
          bindString(14, syncedAt)
        }
    notifyQueries(-146_380_617) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * Merges server state into an existing row without undoing local progress. Status becomes CLOSED
   * only when the server says CLOSED, so a server OPEN never reopens a closed shift. closed_at and
   * cash_close_id take server values only where the local ones are NULL. synced_at and updated_at
   * are always overwritten. Example: a local OPEN row with closed_at NULL and a server CLOSED with
   * closedAt C ends up CLOSED with closed_at C. A local closed_at already set stays as it was.
   */
  public fun completeFromServer(
    status: String,
    closedAt: String?,
    cashCloseId: String?,
    syncedAt: String?,
    updatedAt: String,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-917_246_303,
        """
        |UPDATE caja_shift
        |SET status = CASE WHEN ? = 'CLOSED' THEN 'CLOSED' ELSE status END,
        |    closed_at = COALESCE(closed_at, ?),
        |    cash_close_id = COALESCE(cash_close_id, ?),
        |    synced_at = ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          // Index 0 feeds only the CASE comparison and is never stored; indices 1 and 2 are the
          // fallbacks in COALESCE.
          bindString(0, status)
          bindString(1, closedAt)
          bindString(2, cashCloseId)
          bindString(3, syncedAt)
          bindString(4, updatedAt)
          bindString(5, id)
        }
    notifyQueries(-917_246_303) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * Removes every shift for every tenant and register, then notifies listeners so open queries
   * re-run and find nothing.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1_310_525_285, """DELETE FROM caja_shift""", 0)
    notifyQueries(-1_310_525_285) { emit ->
      emit("caja_shift")
    }
    return result
  }

  /**
   * An inner class so it can reach the enclosing driver. Listeners are keyed by table name only,
   * so a write to any caja_shift row wakes this query, even one for another tenant.
   */
  private inner class CurrentOpenQuery<out T : Any>(
    public val tenant_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("caja_shift", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("caja_shift", listener = listener)
    }

    /**
     * Two parameters are bound, tenant_id then register_id, matching the two ? markers in the
     * WHERE clause.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(761_478_856,
        """
        |SELECT caja_shift.id, caja_shift.tenant_id, caja_shift.branch_id, caja_shift.register_id, caja_shift.business_date, caja_shift.cashier_user_id, caja_shift.cashier_name, caja_shift.opening_fund_cents, caja_shift.opened_at, caja_shift.status, caja_shift.closed_at, caja_shift.cash_close_id, caja_shift.created_at, caja_shift.updated_at, caja_shift.synced_at FROM caja_shift
        |WHERE tenant_id = ? AND register_id = ? AND status = 'OPEN'
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, tenant_id)
      bindString(1, register_id)
    }

    /**
     * Label naming the query, shown when the Query object is printed.
     */
    public override fun toString(): String = "CajaShift.sq:currentOpen"
  }

  /**
   * Filters on id alone; it shares the table-wide listener key with the other queries.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("caja_shift", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("caja_shift", listener = listener)
    }

    /**
     * One bound parameter. The column list is identical to the other SELECTs, which keeps the
     * shared positional mapping in the public methods valid.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_097_114_903,
        """SELECT caja_shift.id, caja_shift.tenant_id, caja_shift.branch_id, caja_shift.register_id, caja_shift.business_date, caja_shift.cashier_user_id, caja_shift.cashier_name, caja_shift.opening_fund_cents, caja_shift.opened_at, caja_shift.status, caja_shift.closed_at, caja_shift.cash_close_id, caja_shift.created_at, caja_shift.updated_at, caja_shift.synced_at FROM caja_shift WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "CajaShift.sq:selectById"
  }

  /**
   * Same shape as CurrentOpenQuery, but it filters on status CLOSED and orders the matches before
   * taking one.
   */
  private inner class LastClosedQuery<out T : Any>(
    public val tenant_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("caja_shift", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("caja_shift", listener = listener)
    }

    /**
     * Binds tenant_id and register_id in WHERE order; the ORDER BY and LIMIT take no parameters.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_033_568_669,
        """
        |SELECT caja_shift.id, caja_shift.tenant_id, caja_shift.branch_id, caja_shift.register_id, caja_shift.business_date, caja_shift.cashier_user_id, caja_shift.cashier_name, caja_shift.opening_fund_cents, caja_shift.opened_at, caja_shift.status, caja_shift.closed_at, caja_shift.cash_close_id, caja_shift.created_at, caja_shift.updated_at, caja_shift.synced_at FROM caja_shift
        |WHERE tenant_id = ? AND register_id = ? AND status = 'CLOSED'
        |ORDER BY closed_at DESC LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, tenant_id)
      bindString(1, register_id)
    }

    /**
     * Label naming this query when printed.
     */
    public override fun toString(): String = "CajaShift.sq:lastClosed"
  }
}
