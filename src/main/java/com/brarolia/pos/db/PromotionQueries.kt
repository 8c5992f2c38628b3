/*
 * Stores and reads promotion rows in a local SQL table through a SqlDriver, covering reads, local
 * edits, usage counting, soft deletion and merging of server copies. Each read builds a Query
 * whose cursor mapper reads the twenty columns by position, 0 to 19, into either a caller's lambda
 * or a Promotion. Each write runs one statement with zero-based bound parameters and then calls
 * notifyQueries with the table name "promotion". Because every Query here listens on that table,
 * any write makes live readers of these queries run again. Soft deletion is kept in deleted_at,
 * and most reads filter on it.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver passed to TransacterImpl, which every query and
 * statement below uses.
 */
class PromotionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Runs the statement again each time the Query executes and feeds each row to mapper.
   * Soft-deleted rows are left out. Rows are ordered by priority from highest, then newest
   * created_at first: priority 5 comes before 3, and two rows with priority 5 come newest first. A
   * NULL in a column read with !! throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long,
    current_discount_cents: Long,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
  ) -> T): Query<T> = Query(1535405620, arrayOf("promotion"), driver, "Promotion.sq", "selectAll",
      """
      SELECT promotion.id, promotion.name, promotion.description, promotion.discount_type, promotion.discount_value, promotion.scope, promotion.product_id, promotion.category_id, promotion.manual_status, promotion.priority, promotion.starts_at, promotion.ends_at, promotion.max_applications, promotion.max_discount_cents, promotion.current_applications, promotion.current_discount_cents, promotion.created_by, promotion.created_at, promotion.updated_at, promotion.deleted_at FROM promotion WHERE deleted_at IS NULL ORDER BY priority DESC, created_at DESC
      """.trimIndent()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)
    )
  }

  /**
   * Same rows and order as the mapper form, with each row built straight into a Promotion in
   * column order.
   */
  public fun selectAll(): Query<Promotion> = selectAll { id, name, description, discount_type,
      discount_value, scope, product_id, category_id, manual_status, priority, starts_at, ends_at,
      max_applications, max_discount_cents, current_applications, current_discount_cents,
      created_by, created_at, updated_at, deleted_at ->
    Promotion(
      id,
      name,
      description,
      discount_type,
      discount_value,
      scope,
      product_id,
      category_id,
      manual_status,
      priority,
      starts_at,
      ends_at,
      max_applications,
      max_discount_cents,
      current_applications,
      current_discount_cents,
      created_by,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Looks up one row by id through SelectByIdQuery, which skips soft-deleted rows. A deleted or
   * unknown id yields no row.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long,
    current_discount_cents: Long,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)
    )
  }

  /**
   * The row's id arrives as id_ because the parameter id is already in scope. The value is the
   * same one that was bound in the lookup.
   */
  public fun selectById(id: String): Query<Promotion> = selectById(id) { id_, name, description,
      discount_type, discount_value, scope, product_id, category_id, manual_status, priority,
      starts_at, ends_at, max_applications, max_discount_cents, current_applications,
      current_discount_cents, created_by, created_at, updated_at, deleted_at ->
    Promotion(
      id_,
      name,
      description,
      discount_type,
      discount_value,
      scope,
      product_id,
      category_id,
      manual_status,
      priority,
      starts_at,
      ends_at,
      max_applications,
      max_discount_cents,
      current_applications,
      current_discount_cents,
      created_by,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Unlike selectById, this finds the row whether or not deleted_at is set, so soft-deleted
   * promotions can still be read by id.
   */
  public fun <T : Any> selectAnyById(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long,
    current_discount_cents: Long,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
  ) -> T): Query<T> = SelectAnyByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)
    )
  }

  /**
   * Builds a Promotion from the row found by id, including soft-deleted rows, so callers can see
   * deleted_at.
   */
  public fun selectAnyById(id: String): Query<Promotion> = selectAnyById(id) { id_, name,
      description, discount_type, discount_value, scope, product_id, category_id, manual_status,
      priority, starts_at, ends_at, max_applications, max_discount_cents, current_applications,
      current_discount_cents, created_by, created_at, updated_at, deleted_at ->
    Promotion(
      id_,
      name,
      description,
      discount_type,
      discount_value,
      scope,
      product_id,
      category_id,
      manual_status,
      priority,
      starts_at,
      ends_at,
      max_applications,
      max_discount_cents,
      current_applications,
      current_discount_cents,
      created_by,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Lists only rows whose usage counters are above zero, oldest first. It has no deleted_at
   * filter, so soft-deleted promotions with usage are included. A row with 0 applications and 0
   * cents is left out.
   */
  public fun <T : Any> selectAccumulatedUsage(mapper: (
    id: String,
    current_applications: Long,
    current_discount_cents: Long,
  ) -> T): Query<T> = Query(-1048366644, arrayOf("promotion"), driver, "Promotion.sq",
      "selectAccumulatedUsage", """
  |SELECT id, current_applications, current_discount_cents FROM promotion
  |WHERE current_applications > 0 OR current_discount_cents > 0
  |ORDER BY created_at ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Wraps each row's id and two counters in SelectAccumulatedUsage. No other columns are read.
   */
  public fun selectAccumulatedUsage(): Query<SelectAccumulatedUsage> = selectAccumulatedUsage {
      id, current_applications, current_discount_cents ->
    SelectAccumulatedUsage(
      id,
      current_applications,
      current_discount_cents
    )
  }

  /**
   * Returns the promotions that may apply at time now, with the filtering done in
   * SelectEvaluableQuery. There is no ORDER BY, unlike selectAll, so row order is not specified.
   */
  public fun <T : Any> selectEvaluable(now: Long, mapper: (
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long,
    current_discount_cents: Long,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
  ) -> T): Query<T> = SelectEvaluableQuery(now) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)
    )
  }

  /**
   * Same eligibility filter as the mapper form, with each row built into a Promotion.
   */
  public fun selectEvaluable(now: Long): Query<Promotion> = selectEvaluable(now) { id, name,
      description, discount_type, discount_value, scope, product_id, category_id, manual_status,
      priority, starts_at, ends_at, max_applications, max_discount_cents, current_applications,
      current_discount_cents, created_by, created_at, updated_at, deleted_at ->
    Promotion(
      id,
      name,
      description,
      discount_type,
      discount_value,
      scope,
      product_id,
      category_id,
      manual_status,
      priority,
      starts_at,
      ends_at,
      max_applications,
      max_discount_cents,
      current_applications,
      current_discount_cents,
      created_by,
      created_at,
      updated_at,
      deleted_at
    )
  }

  /**
   * Inserts a new promotion with current_applications and current_discount_cents fixed at 0 and
   * deleted_at fixed at NULL in the SQL itself. That is why those three columns are not parameters
   * here.
   */
  public fun insert(
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // The count 17 must match the number of ? placeholders, which is 20 columns minus the three
    // literal values.
    val result = driver.execute(-1960471062,
        """
    |INSERT INTO promotion(
    |    id, name, description, discount_type, discount_value, scope, product_id, category_id,
    |    manual_status, priority, starts_at, ends_at, max_applications, max_discount_cents,
    |    current_applications, current_discount_cents, created_by, created_at, updated_at, deleted_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?, NULL)
    """.trimMargin(), 17) {
      // Indexes are zero-based and follow the order of the placeholders, so created_by goes to 14
      // even though it is the 17th column in the list.
      bindString(0, id)
      bindString(1, name)
      bindString(2, description)
      bindString(3, discount_type)
      bindDouble(4, discount_value)
      bindString(5, scope)
      bindString(6, product_id)
      bindString(7, category_id)
      bindString(8, manual_status)
      bindLong(9, priority)
      bindLong(10, starts_at)
      bindLong(11, ends_at)
      bindLong(12, max_applications)
      bindLong(13, max_discount_cents)
      bindString(14, created_by)
      bindLong(15, created_at)
      bindLong(16, updated_at)
    }
    // Tells every query listening on "promotion" to run again, so open lists and lookups see the
    // new row.
    notifyQueries(-1960471062) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Overwrites the editable fields of one row and leaves the usage counters, created_by,
   * created_at and deleted_at unchanged. It has no deleted_at filter, so it also edits
   * soft-deleted rows.
   */
  public fun updateFields(
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1321276243,
        """
    |UPDATE promotion SET
    |    name = ?, description = ?, discount_type = ?,
    |    discount_value = ?, scope = ?, product_id = ?,
    |    category_id = ?, manual_status = ?, priority = ?,
    |    starts_at = ?, ends_at = ?, max_applications = ?,
    |    max_discount_cents = ?, updated_at = ?
    |WHERE id = ?
    """.trimMargin(), 15) {
      bindString(0, name)
      bindString(1, description)
      bindString(2, discount_type)
      bindDouble(3, discount_value)
      bindString(4, scope)
      bindString(5, product_id)
      bindString(6, category_id)
      bindString(7, manual_status)
      bindLong(8, priority)
      bindLong(9, starts_at)
      bindLong(10, ends_at)
      bindLong(11, max_applications)
      bindLong(12, max_discount_cents)
      bindLong(13, updated_at)
      // id is bound last because the WHERE clause comes after the SET list. Bind order must follow
      // placeholder order, not the order of the parameters.
      bindString(14, id)
    }
    notifyQueries(1321276243) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Changes only manual_status and updated_at. selectEvaluable accepts only 'PUBLISHED', so any
   * other value takes the promotion out of evaluation.
   */
  public fun setManualStatus(
    manual_status: String,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1746467017, """
        |UPDATE promotion SET manual_status = ?, updated_at = ? WHERE id = ?
        """.trimMargin(), 3) {
          bindString(0, manual_status)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1746467017) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Incremento atómico de uso al aplicar la promoción. No verifica los límites `max_*`: el filtro
   * de elegibilidad ([selectEvaluable]) excluye la promoción una vez alcanzados.
   */
  public fun incrementUsage(
    discount_cents: Long,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    // The additions happen inside the UPDATE, so no earlier read is needed. For example, 2
    // applications and 500 cents, with discount_cents 150, become 3 and 650. An unknown id changes
    // nothing.
    val result = driver.execute(298901923, """
        |UPDATE promotion
        |SET current_applications = current_applications + 1,
        |    current_discount_cents = current_discount_cents + ?,
        |    updated_at = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, discount_cents)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(298901923) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Marks the row deleted by setting deleted_at. Passing null clears it, which makes the row
   * visible again to selectAll, selectById and selectEvaluable.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1413869862,
        """UPDATE promotion SET deleted_at = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(1413869862) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Inserta la definición de una promoción recibida del servidor. `IGNORE` porque la promoción
   * puede ya existir localmente.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long,
    current_discount_cents: Long,
    created_by: String?,
    created_at: Long,
    updated_at: Long,
    deleted_at: Long?,
  ): QueryResult<Long> {
    // Unlike insert, this takes the usage counters and deleted_at from the caller. If a row with a
    // conflicting key already exists, OR IGNORE leaves that row as it was.
    val result = driver.execute(-1027206931,
        """
    |INSERT OR IGNORE INTO promotion(
    |    id, name, description, discount_type, discount_value, scope, product_id, category_id,
    |    manual_status, priority, starts_at, ends_at, max_applications, max_discount_cents,
    |    current_applications, current_discount_cents, created_by, created_at, updated_at, deleted_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 20) {
      bindString(0, id)
      bindString(1, name)
      bindString(2, description)
      bindString(3, discount_type)
      bindDouble(4, discount_value)
      bindString(5, scope)
      bindString(6, product_id)
      bindString(7, category_id)
      bindString(8, manual_status)
      bindLong(9, priority)
      bindLong(10, starts_at)
      bindLong(11, ends_at)
      bindLong(12, max_applications)
      bindLong(13, max_discount_cents)
      // The server's counters are stored as given here. They are not reset to 0 as they are in
      // insert.
      bindLong(14, current_applications)
      bindLong(15, current_discount_cents)
      bindString(16, created_by)
      bindLong(17, created_at)
      bindLong(18, updated_at)
      bindLong(19, deleted_at)
    }
    notifyQueries(-1027206931) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Aplica un update de servidor con monotonicidad para `current_applications` y
   * `current_discount_cents`: se conserva MAX(local, servidor).
   */
  public fun updateFromServer(
    name: String,
    description: String?,
    discount_type: String,
    discount_value: Double,
    scope: String,
    product_id: String?,
    category_id: String?,
    manual_status: String,
    priority: Long,
    starts_at: Long,
    ends_at: Long,
    max_applications: Long?,
    max_discount_cents: Long?,
    current_applications: Long?,
    current_discount_cents: Long?,
    updated_at: Long,
    deleted_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // Server values replace all definition fields and deleted_at, so the server can soft-delete or
    // restore a row. The counters can only go up: a local value of 7 stays 7 against a server 5,
    // and becomes 9 against a server 9.
    val result = driver.execute(1931019047,
        """
    |UPDATE promotion SET
    |    name = ?,
    |    description = ?,
    |    discount_type = ?,
    |    discount_value = ?,
    |    scope = ?,
    |    product_id = ?,
    |    category_id = ?,
    |    manual_status = ?,
    |    priority = ?,
    |    starts_at = ?,
    |    ends_at = ?,
    |    max_applications = ?,
    |    max_discount_cents = ?,
    |    current_applications = MAX(current_applications, ?),
    |    current_discount_cents = MAX(current_discount_cents, ?),
    |    updated_at = ?,
    |    deleted_at = ?
    |WHERE id = ?
    """.trimMargin(), 18) {
      bindString(0, name)
      bindString(1, description)
      bindString(2, discount_type)
      bindDouble(3, discount_value)
      bindString(4, scope)
      bindString(5, product_id)
      bindString(6, category_id)
      bindString(7, manual_status)
      bindLong(8, priority)
      bindLong(9, starts_at)
      bindLong(10, ends_at)
      bindLong(11, max_applications)
      bindLong(12, max_discount_cents)
      // These two values feed the MAX expressions rather than direct assignment. Local increments
      // made through incrementUsage are therefore never lowered by an older server copy.
      bindLong(13, current_applications)
      bindLong(14, current_discount_cents)
      bindLong(15, updated_at)
      // Bound as given, so a null here clears any local soft delete.
      bindLong(16, deleted_at)
      bindString(17, id)
    }
    notifyQueries(1931019047) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Removes every row, deleted or not, and then notifies listeners so every open query reruns and
   * comes back empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1402295515, """DELETE FROM promotion""", 0)
    notifyQueries(-1402295515) { emit ->
      emit("promotion")
    }
    return result
  }

  /**
   * Keeps the id so each execute binds it again. Listeners are attached to the "promotion" table,
   * so any notifyQueries call above triggers a rerun.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what ties this query to the writes above, since each of
     * them emits "promotion".
     */
    override fun addListener(listener: Listener) {
      driver.addListener("promotion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("promotion", listener = listener)
    }

    /**
     * Binds id to the single placeholder. The deleted_at IS NULL condition hides soft-deleted
     * rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(352975263,
        """
    |SELECT promotion.id, promotion.name, promotion.description, promotion.discount_type, promotion.discount_value, promotion.scope, promotion.product_id, promotion.category_id, promotion.manual_status, promotion.priority, promotion.starts_at, promotion.ends_at, promotion.max_applications, promotion.max_discount_cents, promotion.current_applications, promotion.current_discount_cents, promotion.created_by, promotion.created_at, promotion.updated_at, promotion.deleted_at FROM promotion WHERE id = ? AND deleted_at IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Promotion.sq:selectById"
  }

  /**
   * Same as SelectByIdQuery except that the SQL does not check deleted_at.
   */
  private inner class SelectAnyByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("promotion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("promotion", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(247129841,
        """
    |SELECT promotion.id, promotion.name, promotion.description, promotion.discount_type, promotion.discount_value, promotion.scope, promotion.product_id, promotion.category_id, promotion.manual_status, promotion.priority, promotion.starts_at, promotion.ends_at, promotion.max_applications, promotion.max_discount_cents, promotion.current_applications, promotion.current_discount_cents, promotion.created_by, promotion.created_at, promotion.updated_at, promotion.deleted_at FROM promotion WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Promotion.sq:selectAnyById"
  }

  /**
   * Keeps the caller's now, so every rerun after a write is judged against that same moment and
   * not the current clock.
   */
  private inner class SelectEvaluableQuery<out T : Any>(
    public val now: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("promotion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("promotion", listener = listener)
    }

    /**
     * The date window is half-open. With starts_at 100 and ends_at 200, a now of 100 qualifies and
     * a now of 200 does not. With max_applications 5, a row qualifies at 4 uses and drops out at
     * 5. A NULL limit means no limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(765501062,
        """
    |SELECT promotion.id, promotion.name, promotion.description, promotion.discount_type, promotion.discount_value, promotion.scope, promotion.product_id, promotion.category_id, promotion.manual_status, promotion.priority, promotion.starts_at, promotion.ends_at, promotion.max_applications, promotion.max_discount_cents, promotion.current_applications, promotion.current_discount_cents, promotion.created_by, promotion.created_at, promotion.updated_at, promotion.deleted_at FROM promotion
    |WHERE deleted_at IS NULL
    |  AND manual_status = 'PUBLISHED'
    |  AND starts_at <= ?
    |  AND ends_at > ?
    |  AND (max_applications IS NULL OR current_applications < max_applications)
    |  AND (max_discount_cents IS NULL OR current_discount_cents < max_discount_cents)
    """.trimMargin(), mapper, 2) {
      // now is bound twice because the starts_at and ends_at comparisons each use their own
      // placeholder, which makes two in total.
      bindLong(0, now)
      bindLong(1, now)
    }

    /**
     * Gives a label naming the query source and query, used when the query is printed or logged.
     */
    override fun toString(): String = "Promotion.sq:selectEvaluable"
  }
}
