/*
 * Reads and writes the custom_unit table, where each row holds a base_unit string and a Double
 * factor alongside its name and active flag. Reads are SQLDelight Query objects that map cursor
 * columns through a caller's lambda or into Custom_unit. Writes run their SQL and then notify
 * listeners on custom_unit so those queries re-run. Only active rows can be listed, while any row
 * can be fetched by id.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CustomUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Mapper arguments follow the SELECT order: factor is read with getDouble and is_active with
   * getLong, and a null column makes !! throw.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    name: String,
    base_unit: String,
    factor: Double,
    is_active: Long,
  ) -> T): Query<T> = Query(1285600581, arrayOf("custom_unit"), driver, "CustomUnit.sq",
      "selectActive",
      "SELECT custom_unit.id, custom_unit.name, custom_unit.base_unit, custom_unit.factor, custom_unit.is_active FROM custom_unit WHERE is_active = 1 ORDER BY name ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectActive(): Query<Custom_unit> = selectActive { id, name, base_unit, factor,
      is_active ->
    Custom_unit(
      id,
      name,
      base_unit,
      factor,
      is_active
    )
  }

  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    base_unit: String,
    factor: Double,
    is_active: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun selectById(id: String): Query<Custom_unit> = selectById(id) { id_, name, base_unit,
      factor, is_active ->
    Custom_unit(
      id_,
      name,
      base_unit,
      factor,
      is_active
    )
  }

  public fun upsert(
    id: String,
    name: String,
    base_unit: String,
    factor: Double,
    is_active: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE swaps in a whole row on a key conflict, so every column, including factor
    // and is_active, must be passed even for an update.
    val result = driver.execute(1159852434, """
        |INSERT OR REPLACE INTO custom_unit(id, name, base_unit, factor, is_active)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, base_unit)
          bindDouble(3, factor)
          bindLong(4, is_active)
        }
    notifyQueries(1159852434) { emit ->
      emit("custom_unit")
    }
    return result
  }

  /**
   * Only clears is_active; unlike the base-unit version there is no timestamp to set, so just id
   * is bound. The row is still returned by selectById.
   */
  public fun deactivate(id: String): QueryResult<Long> {
    val result = driver.execute(-866271401, """UPDATE custom_unit SET is_active = 0 WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-866271401) { emit ->
      emit("custom_unit")
    }
    return result
  }

  /**
   * Empties the table and notifies listeners, so active lists come back empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1201750195, """DELETE FROM custom_unit""", 0)
    notifyQueries(1201750195) { emit ->
      emit("custom_unit")
    }
    return result
  }

  /**
   * Listens on custom_unit, the key the writes emit, and rebinds id each time execute runs.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("custom_unit", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("custom_unit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-525986351,
        """SELECT custom_unit.id, custom_unit.name, custom_unit.base_unit, custom_unit.factor, custom_unit.is_active FROM custom_unit WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CustomUnit.sq:selectById"
  }
}
