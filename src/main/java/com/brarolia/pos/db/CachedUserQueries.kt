/*
 * Reads and writes rows of the cached_user table through a SqlDriver. The read methods build
 * SQLDelight Query objects, which run their SQL only when executed. Each result row is mapped
 * either through a caller-supplied function or into Cached_user. The write methods run a statement
 * and then notify listeners on "cached_user", so live Query objects from selectAll, selectById and
 * countAll re-run after an upsert or a delete. selectById relies on a private inner Query subclass
 * that binds the id again on each execution.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedUserQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    email: String,
    role_id: String,
    role_name: String,
    is_active: Long,
    last_login: String?,
  ) -> T): Query<T> = Query(436887370, arrayOf("cached_user"), driver, "CachedUser.sq", "selectAll",
      "SELECT cached_user.id, cached_user.name, cached_user.email, cached_user.role_id, cached_user.role_name, cached_user.is_active, cached_user.last_login FROM cached_user ORDER BY name ASC") {
      // Cursor indexes follow the SELECT column order; the first five columns are forced non-null
      // with !!, which throws if one is NULL, while last_login stays nullable.
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  /**
   * Overload that maps each row into Cached_user, passing the fields in column order.
   */
  public fun selectAll(): Query<Cached_user> = selectAll { id, name, email, role_id, role_name,
      is_active, last_login ->
    Cached_user(
      id,
      name,
      email,
      role_id,
      role_name,
      is_active,
      last_login
    )
  }

  public fun <T : Any> selectById(id_: String, mapper: (
    id: String,
    name: String,
    email: String,
    role_id: String,
    role_name: String,
    is_active: Long,
    last_login: String?,
  ) -> T): Query<T> = SelectByIdQuery(id_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)
    )
  }

  public fun selectById(id: String): Query<Cached_user> = selectById(id) { id_, name, email,
      role_id, role_name, is_active, last_login ->
    Cached_user(
      id_,
      name,
      email,
      role_id,
      role_name,
      is_active,
      last_login
    )
  }

  /**
   * COUNT(*) always yields exactly one row, so the result is never null, even for an empty table.
   */
  public fun countAll(): Query<Long> = Query(-995344083, arrayOf("cached_user"), driver, "CachedUser.sq",
      "countAll", "SELECT COUNT(*) FROM cached_user") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    name: String,
    email: String,
    role_id: String,
    role_name: String,
    is_active: Long,
    last_login: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE makes SQLite delete and re-insert a row that clashes on a unique key
    // instead of failing; the 7 is the number of placeholders.
    val result = driver.execute(-1974238454, """
        |INSERT OR REPLACE INTO cached_user(id, name, email, role_id, role_name, is_active, last_login)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // Bind indexes are zero-based and match the placeholders left to right.
          bindString(0, id)
          bindString(1, name)
          bindString(2, email)
          bindString(3, role_id)
          bindString(4, role_name)
          bindLong(5, is_active)
          // bindString accepts null, so a null last_login is stored as SQL NULL.
          bindString(6, last_login)
        }
    // Runs after the write so that listeners re-query and see the changed rows.
    notifyQueries(-1974238454) { emit ->
      emit("cached_user")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // The statement has no parameters, so no binder is passed and the count is 0.
    val result = driver.execute(1794153531, """DELETE FROM cached_user""", 0)
    notifyQueries(1794153531) { emit ->
      emit("cached_user")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-215774088, """DELETE FROM cached_user WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Listeners on the whole table are notified even when no row matched the id.
    notifyQueries(-215774088) { emit ->
      emit("cached_user")
    }
    return result
  }

  /**
   * Listens on the whole table, so a change to any user re-runs a query for one id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_user", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_user", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(658647881,
    "SELECT cached_user.id, cached_user.name, cached_user.email, cached_user.role_id, cached_user.role_name, cached_user.is_active, cached_user.last_login FROM cached_user WHERE id = ?",
    mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label made of the source file and query name.
     */
    override fun toString(): String = "CachedUser.sq:selectById"
  }
}
