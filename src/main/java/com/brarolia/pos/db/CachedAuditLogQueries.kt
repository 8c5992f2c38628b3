/*
 * Reads and writes the cached_audit_log table through a SQLDelight driver. The two reads return
 * Query objects that list rows newest first, either all or narrowed by optional user, action and
 * entity-type filters. The two writes, insert and deleteAll, run the SQL and then notify listeners
 * on the table key, so any live Query built here re-runs after a change. The overloads without a
 * mapper build Cached_audit_log rows, and SelectFilteredQuery supplies the filtered SQL.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class CachedAuditLogQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0–4 and 9 are read with !!, so a NULL in any of them throws while mapping. Columns 5–8
   * pass through as nullable.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    user_id: String,
    user_name: String,
    action: String,
    entity_type: String,
    entity_id: String?,
    before_data: String?,
    after_data: String?,
    ip_address: String?,
    created_at: String,
  ) -> T): Query<T> = Query(417_881_964, arrayOf("cached_audit_log"), driver, "CachedAuditLog.sq",
      "selectAll",
      "SELECT cached_audit_log.id, cached_audit_log.user_id, cached_audit_log.user_name, cached_audit_log.action, cached_audit_log.entity_type, cached_audit_log.entity_id, cached_audit_log.before_data, cached_audit_log.after_data, cached_audit_log.ip_address, cached_audit_log.created_at FROM cached_audit_log ORDER BY created_at DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }

  /**
   * Passes a constructor-shaped lambda to the generic overload, so both overloads share one query
   * and one column mapping.
   */
  public fun selectAll(): Query<Cached_audit_log> = selectAll { id, user_id, user_name, action,
      entity_type, entity_id, before_data, after_data, ip_address, created_at ->
    Cached_audit_log(
      id,
      user_id,
      user_name,
      action,
      entity_type,
      entity_id,
      before_data,
      after_data,
      ip_address,
      created_at
    )
  }

  /**
   * Each filter left null is ignored. For example, passing only entityType "order" returns every
   * user's rows for that entity type.
   */
  public fun <T : Any> selectFiltered(
    userId: String?,
    action: String?,
    entityType: String?,
    mapper: (
      id: String,
      user_id: String,
      user_name: String,
      action: String,
      entity_type: String,
      entity_id: String?,
      before_data: String?,
      after_data: String?,
      ip_address: String?,
      created_at: String,
    ) -> T,
  ): Query<T> = SelectFilteredQuery(userId, action, entityType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }

  /**
   * The lambda's fourth parameter is action_ so that it doesn't shadow the action filter argument
   * of this function.
   */
  public fun selectFiltered(
    userId: String?,
    action: String?,
    entityType: String?,
  ): Query<Cached_audit_log> = selectFiltered(userId, action, entityType) { id, user_id, user_name,
      action_, entity_type, entity_id, before_data, after_data, ip_address, created_at ->
    Cached_audit_log(
      id,
      user_id,
      user_name,
      action_,
      entity_type,
      entity_id,
      before_data,
      after_data,
      ip_address,
      created_at
    )
  }

  /**
   * Nullable arguments are bound as SQL NULL. Because of OR REPLACE, a row that clashes on a
   * unique constraint is replaced rather than causing a failure.
   */
  public fun insert(
    id: String,
    user_id: String,
    user_name: String,
    action: String,
    entity_type: String,
    entity_id: String?,
    before_data: String?,
    after_data: String?,
    ip_address: String?,
    created_at: String,
  ): QueryResult<Long> {
    // The ten bind indexes below are zero-based and follow the column list order, so reordering
    // the columns means renumbering the binds.
    val result = driver.execute(1_595_010_994, """
        |INSERT OR REPLACE INTO cached_audit_log(id, user_id, user_name, action, entity_type, entity_id, before_data, after_data, ip_address, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, user_id)
          bindString(2, user_name)
          bindString(3, action)
          bindString(4, entity_type)
          bindString(5, entity_id)
          bindString(6, before_data)
          bindString(7, after_data)
          bindString(8, ip_address)
          bindString(9, created_at)
        }
    // Runs only after the write succeeds. The emitted table name wakes the listeners registered by
    // both select queries.
    notifyQueries(1_595_010_994) { emit ->
      emit("cached_audit_log")
    }
    return result
  }

  /**
   * Clears the cache and returns the driver's result for the statement. The table notification
   * below refreshes open queries to show empty lists.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1_775_148_125, """DELETE FROM cached_audit_log""", 0)
    notifyQueries(1_775_148_125) { emit ->
      emit("cached_audit_log")
    }
    return result
  }

  /**
   * Builds its SQL on each execution because the comparison operator depends on which filters are
   * null.
   */
  private inner class SelectFilteredQuery<out T : Any>(
    public val userId: String?,
    public val action: String?,
    public val entityType: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the table key, so any insert or deleteAll re-triggers this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cached_audit_log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_audit_log", listener = listener)
    }

    // A null filter matches every row; otherwise the column must equal it.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT cached_audit_log.id, cached_audit_log.user_id, cached_audit_log.user_name, cached_audit_log.action, cached_audit_log.entity_type, cached_audit_log.entity_id, cached_audit_log.before_data, cached_audit_log.after_data, cached_audit_log.ip_address, cached_audit_log.created_at FROM cached_audit_log
    |WHERE (? IS NULL OR user_id ${ if (userId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR action ${ if (action == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR entity_type ${ if (entityType == null) "IS" else "=" } ?)
    |ORDER BY created_at DESC
    """.trimMargin(), mapper, 6) {
      // Each filter is bound twice, once for the IS NULL test and once for the comparison. With
      // userId "u1" and the others null, the clause becomes ('u1' IS NULL OR user_id = 'u1') AND
      // (NULL IS NULL OR …), which keeps only rows for u1.
      bindString(0, userId)
      bindString(1, userId)
      bindString(2, action)
      bindString(3, action)
      bindString(4, entityType)
      bindString(5, entityType)
    }

    /**
     * Names the query by its source file and label when it is printed or logged.
     */
    override fun toString(): String = "CachedAuditLog.sq:selectFiltered"
  }
}
