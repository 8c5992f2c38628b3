/*
 * Reads and changes rows of the event_queue table: queued events with a payload, a status, retry
 * counters, string timestamps, a tenant and an optional entity. Each query that returns whole rows
 * comes in two forms: a generic one that hands the thirteen columns, in fixed cursor order, to a
 * caller's mapper, and one that builds Event_queue from them. Every read is a Query tied to the
 * event_queue table, and every write runs its statement and then calls notifyQueries for that
 * table, so observers re-run after any change. In the SQL, rows move from PENDING to SENT on
 * success, back to PENDING or on to DEAD on failure, and from DEAD to PENDING through reviveDead.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds only the driver it is given. TransacterImpl supplies notifyQueries, which the write
 * methods use, and transaction support that callers can wrap around several calls.
 */
public class EventQueueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns PENDING rows of one tenant and one entity. The mapper gets columns 0 to 12 in SELECT
   * order. Columns 7, 8, 9 and 11 may be null and are passed through. The others are asserted
   * non-null with !!, so a null in one of them throws when the row is mapped.
   */
  public fun <T : Any> selectPendingByEntity(
    tenant_id: String,
    entity_id: String?,
    mapper: (
      id: String,
      event_type: String,
      payload: String,
      status: String,
      retry_count: Long,
      max_retries: Long,
      created_at: String,
      last_attempt_at: String?,
      next_retry_at: String?,
      error_message: String?,
      tenant_id: String,
      entity_id: String?,
      is_create: Long,
    ) -> T,
  ): Query<T> = SelectPendingByEntityQuery(tenant_id, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds Event_queue from each row by passing the mapper's arguments straight through in the
   * same order.
   */
  public fun selectPendingByEntity(tenant_id: String, entity_id: String?): Query<Event_queue> =
      selectPendingByEntity(tenant_id, entity_id) { id, event_type, payload, status, retry_count,
      max_retries, created_at, last_attempt_at, next_retry_at, error_message, tenant_id, entity_id,
      is_create ->
    Event_queue(
      id,
      event_type,
      payload,
      status,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Same filter as selectPendingByEntity but also returns DEAD rows. A row still in either state
   * for that entity shows up here, including one that has used up its retries.
   */
  public fun <T : Any> selectBlockingByEntity(
    tenant_id: String,
    entity_id: String?,
    mapper: (
      id: String,
      event_type: String,
      payload: String,
      status: String,
      retry_count: Long,
      max_retries: Long,
      created_at: String,
      last_attempt_at: String?,
      next_retry_at: String?,
      error_message: String?,
      tenant_id: String,
      entity_id: String?,
      is_create: Long,
    ) -> T,
  ): Query<T> = SelectBlockingByEntityQuery(tenant_id, entity_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds Event_queue from each row, with fields in the same order as the generic form.
   */
  public fun selectBlockingByEntity(tenant_id: String, entity_id: String?): Query<Event_queue> =
      selectBlockingByEntity(tenant_id, entity_id) { id, event_type, payload, status, retry_count,
      max_retries, created_at, last_attempt_at, next_retry_at, error_message, tenant_id, entity_id,
      is_create ->
    Event_queue(
      id,
      event_type,
      payload,
      status,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Returns pending rows across all tenants. next_retry_at is the cutoff compared against each
   * row's retry time, and value is the LIMIT. Rows with a null retry time always qualify. If the
   * cutoff is null, the comparison is never true, so only those null rows come back. The
   * comparison is on text, so the cutoff must use the same sortable format as the stored
   * timestamps.
   */
  public fun <T : Any> selectPending(next_retry_at: String?, value: Long, mapper: (
    id: String,
    event_type: String,
    payload: String,
    status: String,
    retry_count: Long,
    max_retries: Long,
    created_at: String,
    last_attempt_at: String?,
    next_retry_at: String?,
    error_message: String?,
    tenant_id: String,
    entity_id: String?,
    is_create: Long,
  ) -> T): Query<T> = SelectPendingQuery(next_retry_at, value) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds Event_queue per row. Inside the lambda, next_retry_at is the row's column and no longer
   * the cutoff argument.
   */
  public fun selectPending(next_retry_at: String?, value: Long): Query<Event_queue> =
      selectPending(next_retry_at, value) { id, event_type, payload, status, retry_count,
      max_retries, created_at, last_attempt_at, next_retry_at, error_message, tenant_id, entity_id,
      is_create ->
    Event_queue(
      id,
      event_type,
      payload,
      status,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Like selectPending, restricted to one tenant. Oldest created_at first, at most limit rows. For
   * example, limit 5 with 8 due rows returns the 5 created earliest.
   */
  public fun <T : Any> selectPendingForTenant(
    tenant_id: String,
    now: String?,
    limit: Long,
    mapper: (
      id: String,
      event_type: String,
      payload: String,
      status: String,
      retry_count: Long,
      max_retries: Long,
      created_at: String,
      last_attempt_at: String?,
      next_retry_at: String?,
      error_message: String?,
      tenant_id: String,
      entity_id: String?,
      is_create: Long,
    ) -> T,
  ): Query<T> = SelectPendingForTenantQuery(tenant_id, now, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * Builds Event_queue per row, with the lambda's tenant_id taken from the row. The WHERE clause
   * makes it equal to the argument.
   */
  public fun selectPendingForTenant(
    tenant_id: String,
    now: String?,
    limit: Long,
  ): Query<Event_queue> = selectPendingForTenant(tenant_id, now, limit) { id, event_type, payload,
      status, retry_count, max_retries, created_at, last_attempt_at, next_retry_at, error_message,
      tenant_id, entity_id, is_create ->
    Event_queue(
      id,
      event_type,
      payload,
      status,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Returns all rows with the given status, any tenant, oldest created_at first. There is no
   * LIMIT, so the whole matching set is read.
   */
  public fun <T : Any> selectByStatus(status: String, mapper: (
    id: String,
    event_type: String,
    payload: String,
    status: String,
    retry_count: Long,
    max_retries: Long,
    created_at: String,
    last_attempt_at: String?,
    next_retry_at: String?,
    error_message: String?,
    tenant_id: String,
    entity_id: String?,
    is_create: Long,
  ) -> T): Query<T> = SelectByStatusQuery(status) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * The row's status is named status_ so it does not shadow the status argument. It is the value
   * stored in the Event_queue.
   */
  public fun selectByStatus(status: String): Query<Event_queue> = selectByStatus(status) { id,
      event_type, payload, status_, retry_count, max_retries, created_at, last_attempt_at,
      next_retry_at, error_message, tenant_id, entity_id, is_create ->
    Event_queue(
      id,
      event_type,
      payload,
      status_,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Looks rows up by id only, with no tenant or status filter.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    event_type: String,
    payload: String,
    status: String,
    retry_count: Long,
    max_retries: Long,
    created_at: String,
    last_attempt_at: String?,
    next_retry_at: String?,
    error_message: String?,
    tenant_id: String,
    entity_id: String?,
    is_create: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!
    )
  }

  /**
   * The row's id is named id_ to keep it apart from the id argument.
   */
  public fun selectById(id: String): Query<Event_queue> = selectById(id) { id_, event_type, payload,
      status, retry_count, max_retries, created_at, last_attempt_at, next_retry_at, error_message,
      tenant_id, entity_id, is_create ->
    Event_queue(
      id_,
      event_type,
      payload,
      status,
      retry_count,
      max_retries,
      created_at,
      last_attempt_at,
      next_retry_at,
      error_message,
      tenant_id,
      entity_id,
      is_create
    )
  }

  /**
   * Counts PENDING rows over all tenants, ignoring next_retry_at. It includes rows that are not
   * yet due. Always one row, so the result is 0 on an empty table.
   */
  public fun countPending(): Query<Long> = Query(-1683137107, arrayOf("event_queue"), driver,
      "EventQueue.sq", "countPending", "SELECT COUNT(*) FROM event_queue WHERE status = 'PENDING'") {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts PENDING rows whose event_type is any of the given strings, over all tenants. A
   * duplicate in the collection adds a placeholder but matches the same rows, so it does not
   * inflate the count.
   */
  public fun countPendingOfTypes(event_type: Collection<String>): Query<Long> =
      CountPendingOfTypesQuery(event_type) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns a pending count and the greatest created_at in one row. COALESCE turns the NULL that
   * MAX gives on no rows into '', so newest is never null. For example, with no PENDING rows the
   * pair is (0, ''). The pair stays the same across reads if neither the number of pending rows
   * nor their latest created_at changed.
   */
  public fun <T : Any> pendingFingerprint(mapper: (count: Long, newest: String) -> T): Query<T> =
      Query(762548018, arrayOf("event_queue"), driver, "EventQueue.sq", "pendingFingerprint",
      """
      |SELECT COUNT(*) AS count, COALESCE(MAX(created_at), '') AS newest
      |FROM event_queue WHERE status = 'PENDING'
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Wraps the count and the newest timestamp into PendingFingerprint.
   */
  public fun pendingFingerprint(): Query<PendingFingerprint> = pendingFingerprint { count, newest ->
    PendingFingerprint(
      count,
      newest
    )
  }

  /**
   * Like countPendingOfTypes, but DEAD rows also count. The count only drops to zero once every
   * matching row is SENT, deleted or given another status.
   */
  public fun countBlockingOfTypes(event_type: Collection<String>): Query<Long> =
      CountBlockingOfTypesQuery(event_type) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists each event type that has at least one DEAD row, over all tenants. DISTINCT means ten
   * dead rows of one type yield that type once.
   */
  public fun selectDeadEventTypes(): Query<String> = Query(-1714036540, arrayOf("event_queue"),
      driver, "EventQueue.sq", "selectDeadEventTypes",
      "SELECT DISTINCT event_type FROM event_queue WHERE status = 'DEAD'") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * One row per status present in the table. A status with no rows does not appear, rather than
   * appearing with a zero count.
   */
  public fun <T : Any> countByStatus(mapper: (status: String, count: Long) -> T): Query<T> =
      Query(544578003, arrayOf("event_queue"), driver, "EventQueue.sq", "countByStatus",
      "SELECT status, COUNT(*) AS count FROM event_queue GROUP BY status") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Maps each (status, count) pair into CountByStatus.
   */
  public fun countByStatus(): Query<CountByStatus> = countByStatus { status, count ->
    CountByStatus(
      status,
      count
    )
  }

  /**
   * Counts DEAD rows for one tenant. Always a single row, 0 when there are none.
   */
  public fun countDead(tenant_id: String): Query<Long> = CountDeadQuery(tenant_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Inserts a row with caller-chosen status and retry counters. entity_id and is_create are not in
   * the column list, so they take whatever the table gives unnamed columns. Returns the driver's
   * result for the statement.
   */
  public fun insert(
    id: String,
    event_type: String,
    payload: String,
    status: String,
    retry_count: Long,
    max_retries: Long,
    created_at: String,
    tenant_id: String,
  ): QueryResult<Long> {
    // Eight placeholders and a parameter count of 8. The binds below fill indexes 0 to 7 in the
    // column order of the INSERT.
    val result = driver.execute(963186334,
        """
        |INSERT INTO event_queue(id, event_type, payload, status, retry_count, max_retries, created_at, tenant_id)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, event_type)
          bindString(2, payload)
          bindString(3, status)
          bindLong(4, retry_count)
          bindLong(5, max_retries)
          bindString(6, created_at)
          bindString(7, tenant_id)
        }
    // Runs after the insert has executed, so listeners re-query and see the new row.
    notifyQueries(963186334) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Inserts a row that is always PENDING, with retry_count 0 and max_retries 10 written into the
   * SQL. Only seven values are bound, which is why the count passed is 7 rather than the ten
   * columns listed.
   */
  public fun insertState(
    id: String,
    event_type: String,
    payload: String,
    created_at: String,
    tenant_id: String,
    entity_id: String?,
    is_create: Long,
  ): QueryResult<Long> {
    // Placeholder order is id, event_type, payload, created_at, tenant_id, entity_id, is_create,
    // matching binds 0 to 6.
    val result = driver.execute(913651859,
        """
        |INSERT INTO event_queue(id, event_type, payload, status, retry_count, max_retries, created_at, tenant_id, entity_id, is_create)
        |VALUES (?, ?, ?, 'PENDING', 0, 10, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, event_type)
          bindString(2, payload)
          bindString(3, created_at)
          bindString(4, tenant_id)
          // A null entity_id binds SQL NULL. This is how state rows without an entity are stored;
          // selectPendingByEntity and deletePendingByEntity find them with IS.
          bindString(5, entity_id)
          bindLong(6, is_create)
        }
    notifyQueries(913651859) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Deletes PENDING rows for one tenant and entity. Only PENDING rows are removed, so DEAD and
   * SENT rows for the entity remain and still count in selectBlockingByEntity.
   */
  public fun deletePendingByEntity(tenant_id: String, entity_id: String?): QueryResult<Long> {
    // The SQL text differs between a null and a non-null entity_id, so no fixed statement
    // identifier is passed. With a null entity_id the clause becomes "entity_id IS ?", which
    // matches NULL entity rows. "entity_id = NULL" would match nothing.
    val result = driver.execute(null,
        """
        |DELETE FROM event_queue
        |WHERE status = 'PENDING' AND tenant_id = ? AND entity_id ${ if (entity_id == null) "IS" else
        "=" } ?
        """.trimMargin(), 2) {
          bindString(0, tenant_id)
          bindString(1, entity_id)
        }
    // Notifies even when no row was deleted.
    notifyQueries(-459539935) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Sets tenant_id only on rows whose tenant_id is exactly the empty string. Other rows are
   * untouched, so a second call with any tenant finds nothing left to change.
   */
  public fun backfillTenantId(tenant_id: String): QueryResult<Long> {
    val result = driver.execute(-19600876,
        """UPDATE event_queue SET tenant_id = ? WHERE tenant_id = ''""", 1) {
          bindString(0, tenant_id)
        }
    notifyQueries(-19600876) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Marks one row SENT and records the attempt time. retry_count, next_retry_at and error_message
   * keep their values. An unknown id updates zero rows without error.
   */
  public fun updateStatusSent(last_attempt_at: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-584144392,
        """
        |UPDATE event_queue
        |SET status = 'SENT', last_attempt_at = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, last_attempt_at)
          bindString(1, id)
        }
    notifyQueries(-584144392) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Records a failed attempt on one row and decides in the same statement whether it may retry.
   */
  public fun updateStatusFailed(
    last_attempt_at: String?,
    next_retry_at: String?,
    error_message: String?,
    id: String,
  ): QueryResult<Long> {
    // SET expressions are evaluated against the row as it was before the update, so the CASE sees
    // the old retry_count. For example, with max_retries 10: old retry_count 9 gives 10 >= 10, so
    // DEAD with retry_count 10. Old retry_count 3 gives PENDING with 4, due again at
    // next_retry_at.
    val result = driver.execute(901928605,
        """
        |UPDATE event_queue
        |SET status = CASE
        |        WHEN retry_count + 1 >= max_retries THEN 'DEAD'
        |        ELSE 'PENDING'
        |    END,
        |    retry_count = retry_count + 1,
        |    last_attempt_at = ?,
        |    next_retry_at = ?,
        |    error_message = ?
        |WHERE id = ?
        """.trimMargin(), 4) {
          // Bind order follows the placeholders: attempt time, next retry time, error message,
          // then the id in WHERE.
          bindString(0, last_attempt_at)
          bindString(1, next_retry_at)
          bindString(2, error_message)
          bindString(3, id)
        }
    notifyQueries(901928605) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Marks one row DEAD and stores the error. Unlike updateStatusDeadNow, it leaves retry_count and
   * last_attempt_at as they were.
   */
  public fun updateStatusDead(error_message: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-584591676,
        """UPDATE event_queue SET status = 'DEAD', error_message = ? WHERE id = ?""", 2) {
          bindString(0, error_message)
          bindString(1, id)
        }
    notifyQueries(-584591676) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Only records an attempt time and error message. Status, retry_count and next_retry_at are not
   * changed, so a PENDING row stays pending and is picked again by the select queries on their
   * next run.
   */
  public fun updateStatusBlocked(
    last_attempt_at: String?,
    error_message: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1039832180,
        """
        |UPDATE event_queue
        |SET last_attempt_at = ?, error_message = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, last_attempt_at)
          bindString(1, error_message)
          bindString(2, id)
        }
    notifyQueries(-1039832180) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Marks one row DEAD whatever its retry_count and max_retries are, and still counts the attempt.
   * For example, retry_count 2 of 10 becomes DEAD with retry_count 3.
   */
  public fun updateStatusDeadNow(
    last_attempt_at: String?,
    error_message: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(521844082,
        """
        |UPDATE event_queue
        |SET status = 'DEAD',
        |    retry_count = retry_count + 1,
        |    last_attempt_at = ?,
        |    error_message = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, last_attempt_at)
          bindString(1, error_message)
          bindString(2, id)
        }
    notifyQueries(521844082) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Puts every DEAD row of one tenant back to PENDING with retry_count 0. Clearing next_retry_at
   * makes the rows due at once for selectPending and selectPendingForTenant. last_attempt_at is
   * kept.
   */
  public fun reviveDead(tenant_id: String): QueryResult<Long> {
    val result = driver.execute(-1670477634,
        """
        |UPDATE event_queue
        |SET status = 'PENDING', retry_count = 0, next_retry_at = NULL, error_message = NULL
        |WHERE status = 'DEAD' AND tenant_id = ?
        """.trimMargin(), 1) {
          bindString(0, tenant_id)
        }
    notifyQueries(-1670477634) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Removes SENT rows whose last_attempt_at sorts before the cutoff, compared as text. Rows with a
   * null last_attempt_at never match. A null cutoff matches no row, so nothing is deleted.
   */
  public fun deleteOlderThan(last_attempt_at: String?): QueryResult<Long> {
    val result = driver.execute(-1461717723,
        """DELETE FROM event_queue WHERE status = 'SENT' AND last_attempt_at < ?""", 1) {
          bindString(0, last_attempt_at)
        }
    notifyQueries(-1461717723) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Empties the table for all tenants and statuses, and notifies listeners afterwards like every
   * other write.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-366606863, """DELETE FROM event_queue""", 0)
    notifyQueries(-366606863) { emit -> emit("event_queue") }
    return result
  }

  /**
   * Query holding the tenant and entity arguments. The WHERE clause is rebuilt from entityId each
   * time it executes.
   */
  private inner class SelectPendingByEntityQuery<out T : Any>(
    public val tenantId: String,
    public val entityId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the table name that every write emits through notifyQueries, so any write to
     * event_queue invalidates this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * The IS or = choice is made per execution from entityId, matching the same choice in
     * deletePendingByEntity.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue
        |WHERE status = 'PENDING' AND tenant_id = ? AND entity_id ${ if (entityId == null) "IS" else
        "=" } ?
        """.trimMargin(), mapper, 2) {
      // Binds tenant first and entity second, the order of the two placeholders. A null entityId
      // binds NULL for the IS form.
      bindString(0, tenantId)
      bindString(1, entityId)
    }

    /**
     * Gives the query a readable name: source file plus query name.
     */
    override fun toString(): String = "EventQueue.sq:selectPendingByEntity"
  }

  /**
   * Query holding the tenant and entity arguments for the PENDING-or-DEAD lookup.
   */
  private inner class SelectBlockingByEntityQuery<out T : Any>(
    public val tenantId: String,
    public val entityId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Same statement shape as SelectPendingByEntityQuery, with status IN ('PENDING', 'DEAD') in
     * place of a single status.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue
        |WHERE status IN ('PENDING', 'DEAD') AND tenant_id = ? AND entity_id ${ if (entityId == null)
        "IS" else "=" } ?
        """.trimMargin(), mapper, 2) {
      bindString(0, tenantId)
      bindString(1, entityId)
    }

    override fun toString(): String = "EventQueue.sq:selectBlockingByEntity"
  }

  /**
   * Query holding the cutoff and the row limit. The limit is the property named value.
   */
  private inner class SelectPendingQuery<out T : Any>(
    public val next_retry_at: String?,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Binds the cutoff at index 0 and the limit at index 1. In ties on created_at the row order is
     * left to the database.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(659830,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue
        |WHERE status = 'PENDING'
        |  AND (next_retry_at IS NULL OR next_retry_at <= ?)
        |ORDER BY created_at ASC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, next_retry_at)
      bindLong(1, value)
    }

    override fun toString(): String = "EventQueue.sq:selectPending"
  }

  /**
   * Query holding the tenant, the due-time cutoff and the row limit.
   */
  private inner class SelectPendingForTenantQuery<out T : Any>(
    public val tenantId: String,
    public val now: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Placeholder order is tenant, now, limit. The NULL test on next_retry_at comes before the <=
     * test, so rows never given a retry time are always due.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1634977283,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue
        |WHERE status = 'PENDING'
        |  AND tenant_id = ?
        |  AND (next_retry_at IS NULL OR next_retry_at <= ?)
        |ORDER BY created_at ASC
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
      bindString(0, tenantId)
      bindString(1, now)
      bindLong(2, limit)
    }

    override fun toString(): String = "EventQueue.sq:selectPendingForTenant"
  }

  /**
   * Query holding the single status string to filter on.
   */
  private inner class SelectByStatusQuery<out T : Any>(
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Status is bound as a parameter, so any stored status value can be listed, not only those
     * written literally in this file.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1202675498,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue WHERE status = ? ORDER BY created_at ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "EventQueue.sq:selectByStatus"
  }

  /**
   * Query holding the id to look up.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Returns all thirteen columns for rows whose id equals the bound value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1900414893,
        """
        |SELECT event_queue.id, event_queue.event_type, event_queue.payload, event_queue.status, event_queue.retry_count, event_queue.max_retries, event_queue.created_at, event_queue.last_attempt_at, event_queue.next_retry_at, event_queue.error_message, event_queue.tenant_id, event_queue.entity_id, event_queue.is_create FROM event_queue WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "EventQueue.sq:selectById"
  }

  /**
   * Query holding the collection of event types. Its size decides how many placeholders the SQL
   * gets.
   */
  private inner class CountPendingOfTypesQuery<out T : Any>(
    public val event_type: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * createArguments makes one placeholder per element. For example, three types give "(?, ?,
     * ?)". The SQL text therefore changes with the collection size, and no fixed identifier is
     * used.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val eventTypeIndexes = createArguments(count = event_type.size)
      return driver.executeQuery(null,
          """
          |SELECT COUNT(*) FROM event_queue
          |WHERE status = 'PENDING' AND event_type IN $eventTypeIndexes
          """.trimMargin(), mapper, event_type.size) {
        // Binds each element at its position in iteration order: index 0 for the first element, up
        // to size minus 1.
        event_type.forEachIndexed { index, event_type_ ->
          bindString(index, event_type_)
        }
      }
    }

    override fun toString(): String = "EventQueue.sq:countPendingOfTypes"
  }

  /**
   * Query holding the collection of event types, with one placeholder per element as in
   * CountPendingOfTypesQuery.
   */
  private inner class CountBlockingOfTypesQuery<out T : Any>(
    public val event_type: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * Builds the placeholder list from the collection's size, as CountPendingOfTypesQuery does,
     * with both PENDING and DEAD rows counted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val eventTypeIndexes = createArguments(count = event_type.size)
      return driver.executeQuery(null,
          """
          |SELECT COUNT(*) FROM event_queue
          |WHERE status IN ('PENDING', 'DEAD') AND event_type IN $eventTypeIndexes
          """.trimMargin(), mapper, event_type.size) {
        event_type.forEachIndexed { index, event_type_ ->
          bindString(index, event_type_)
        }
      }
    }

    override fun toString(): String = "EventQueue.sq:countBlockingOfTypes"
  }

  /**
   * Query holding the tenant whose DEAD rows are counted.
   */
  private inner class CountDeadQuery<out T : Any>(
    public val tenant_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("event_queue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("event_queue", listener = listener)
    }

    /**
     * One bound parameter, the tenant. COUNT(*) yields a row even when nothing matches, so the
     * mapper's getLong(0)!! always has a value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1343393806,
        """SELECT COUNT(*) FROM event_queue WHERE status = 'DEAD' AND tenant_id = ?""", mapper, 1) {
      bindString(0, tenant_id)
    }

    override fun toString(): String = "EventQueue.sq:countDead"
  }
}
