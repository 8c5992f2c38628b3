/*
 * Reads and writes the custom_base_unit table through a SqlDriver, using SQLDelight's Query and
 * TransacterImpl. Each read returns a Query that hands cursor rows to a caller-supplied mapper,
 * and a no-argument overload builds Custom_base_unit values from them. Each write runs its SQL and
 * then calls notifyQueries for custom_base_unit, so listeners on these reads re-run and see the
 * change.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CustomBaseUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows with is_active = 1, sorted by name; each !! throws if that column comes back
   * null. The Query listens on custom_base_unit, so the notifying writes below make it re-read.
   */
  public fun <T : Any> selectActive(mapper: (id: String, name: String, is_active: Long, updated_at:
      String) -> T): Query<T> = Query(-652575434, arrayOf("custom_base_unit"), driver,
      "CustomBaseUnit.sq", "selectActive",
      "SELECT custom_base_unit.id, custom_base_unit.name, custom_base_unit.is_active, custom_base_unit.updated_at FROM custom_base_unit WHERE is_active = 1 ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectActive(): Query<Custom_base_unit> = selectActive { id, name, is_active,
      updated_at ->
    Custom_base_unit(
      id,
      name,
      is_active,
      updated_at
    )
  }

  /**
   * Unlike selectActive there is no is_active filter, so deactivated rows are included.
   */
  public fun <T : Any> selectAll(mapper: (id: String, name: String, is_active: Long, updated_at:
      String) -> T): Query<T> = Query(1848813937, arrayOf("custom_base_unit"), driver,
      "CustomBaseUnit.sq", "selectAll",
      "SELECT custom_base_unit.id, custom_base_unit.name, custom_base_unit.is_active, custom_base_unit.updated_at FROM custom_base_unit ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectAll(): Query<Custom_base_unit> = selectAll { id, name, is_active, updated_at ->
    Custom_base_unit(
      id,
      name,
      is_active,
      updated_at
    )
  }

  /**
   * Uses SelectByIdQuery because the SQL takes an id parameter, which that class binds on every
   * execution.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    is_active: Long,
    updated_at: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * The name id_ keeps the lambda argument from shadowing the id parameter.
   */
  public fun selectById(id: String): Query<Custom_base_unit> = selectById(id) { id_, name,
      is_active, updated_at ->
    Custom_base_unit(
      id_,
      name,
      is_active,
      updated_at
    )
  }

  public fun upsert(
    id: String,
    name: String,
    is_active: Long,
    updated_at: String,
  ): QueryResult<Long> {
    // INSERT OR REPLACE serves as both insert and update: in SQLite a row that conflicts on a
    // unique key is deleted and replaced, so all four values are written even for an update.
    val result = driver.execute(-2100772285, """
        |INSERT OR REPLACE INTO custom_base_unit(id, name, is_active, updated_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, name)
          bindLong(2, is_active)
          bindString(3, updated_at)
        }
    // Runs after the write so observers of custom_base_unit queries re-query; without it they
    // would keep showing old rows.
    notifyQueries(-2100772285) { emit ->
      emit("custom_base_unit")
    }
    return result
  }

  /**
   * Soft delete: the row stays, so it drops out of selectActive but is still returned by selectAll
   * and selectById. updated_at is bound first because its placeholder comes before id in the SQL.
   */
  public fun deactivate(updated_at: String, id: String): QueryResult<Long> {
    val result = driver.execute(1138413448, """UPDATE custom_base_unit SET is_active = 0, updated_at = ? WHERE id = ?""", 2)
        {
          bindString(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(1138413448) { emit ->
      emit("custom_base_unit")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1088887198, """DELETE FROM custom_base_unit""", 0)
    notifyQueries(-1088887198) { emit ->
      emit("custom_base_unit")
    }
    return result
  }

  /**
   * Inner so it can reach the enclosing driver; it listens on custom_base_unit, the same key the
   * writes emit, and binds id afresh each time execute runs.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("custom_base_unit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("custom_base_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1478698498,
        """SELECT custom_base_unit.id, custom_base_unit.name, custom_base_unit.is_active, custom_base_unit.updated_at FROM custom_base_unit WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CustomBaseUnit.sq:selectById"
  }
}
