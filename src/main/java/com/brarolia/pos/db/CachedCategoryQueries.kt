/*
 * Typed SQLDelight queries over the cached_category table. The select functions return Query
 * objects that map each cursor row through a caller's mapper or into Cached_category. These
 * queries re-run for their listeners whenever the table is reported changed. upsert and deleteAll
 * run their statement through the driver and then notify "cached_category", which is what makes
 * the listening queries refresh.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedCategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 5 in SELECT order, so the SQL column list and these indices
   * must change together. A NULL in a column read with !! throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    description: String?,
    icon: String?,
    is_active: Long,
    updated_at: String,
  ) -> T): Query<T> = Query(-678230089, arrayOf("cached_category"), driver,
      "CachedCategory.sq", "selectAll",
      "SELECT cached_category.id, cached_category.name, cached_category.description, cached_category.icon, cached_category.is_active, cached_category.updated_at FROM cached_category ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectAll(): Query<Cached_category> = selectAll { id, name, description, icon, is_active,
      updated_at ->
    Cached_category(
      id,
      name,
      description,
      icon,
      is_active,
      updated_at
    )
  }

  /**
   * Only rows with is_active exactly 1, ordered by name.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    name: String,
    description: String?,
    icon: String?,
    is_active: Long,
    updated_at: String,
  ) -> T): Query<T> = Query(-1634389712, arrayOf("cached_category"), driver,
      "CachedCategory.sq", "selectActive",
      "SELECT cached_category.id, cached_category.name, cached_category.description, cached_category.icon, cached_category.is_active, cached_category.updated_at FROM cached_category WHERE is_active = 1 ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  public fun selectActive(): Query<Cached_category> = selectActive { id, name, description, icon,
      is_active, updated_at ->
    Cached_category(
      id,
      name,
      description,
      icon,
      is_active,
      updated_at
    )
  }

  /**
   * Needs its own Query subclass because the id has to be bound on each execution. The mapper does
   * the same positional read as selectAll.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    description: String?,
    icon: String?,
    is_active: Long,
    updated_at: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getString(5)!!
    )
  }

  /**
   * The row's id is named id_ because the parameter id is already in scope.
   */
  public fun selectById(id: String): Query<Cached_category> = selectById(id) { id_, name,
      description, icon, is_active, updated_at ->
    Cached_category(
      id_,
      name,
      description,
      icon,
      is_active,
      updated_at
    )
  }

  public fun upsert(
    id: String,
    name: String,
    description: String?,
    icon: String?,
    is_active: Long,
    updated_at: String,
  ): QueryResult<Long> {
    // INSERT OR REPLACE makes this an upsert: a row that conflicts on a unique or primary key is
    // deleted and the new one inserted. Every column is overwritten, including nullable ones
    // passed as null.
    val result = driver.execute(-680494659, """
        |INSERT OR REPLACE INTO cached_category(id, name, description, icon, is_active, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          // Bind indices are 0-based and follow the order of the placeholders in the column list.
          bindString(0, id)
          bindString(1, name)
          bindString(2, description)
          bindString(3, icon)
          bindLong(4, is_active)
          bindString(5, updated_at)
        }
    // Notifying after the write tells every query listening on cached_category to re-run; without
    // it, observers would keep stale rows.
    notifyQueries(-680494659) { emit ->
      emit("cached_category")
    }
    return result
  }

  /**
   * Empties the table and notifies the same listeners, so observing queries re-run and come back
   * empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(679036072, """DELETE FROM cached_category""", 0)
    notifyQueries(679036072) { emit ->
      emit("cached_category")
    }
    return result
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so any upsert or deleteAll re-runs this query even when a
     * different id changed.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cached_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(449745020,
        """SELECT cached_category.id, cached_category.name, cached_category.description, cached_category.icon, cached_category.is_active, cached_category.updated_at FROM cached_category WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CachedCategory.sq:selectById"
  }
}
