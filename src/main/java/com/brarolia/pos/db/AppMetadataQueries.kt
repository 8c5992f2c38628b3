/*
 * Reads and writes string key–value rows of the app_metadata table through a SqlDriver. Reads
 * return sqldelight Query objects whose listeners are registered on the app_metadata table. Each
 * write calls notifyQueries for that same table after its statement runs, so live queries re-run
 * after any upsert or delete. Key lookups and prefix lookups are inner query classes that keep
 * their argument and bind it each time they execute.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AppMetadataQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each row's two columns in select order; the !! assertions make a NULL column throw
   * instead of reaching the mapper.
   */
  public fun <T : Any> selectAll(mapper: (key: String, value_: String) -> T): Query<T> = Query(-1_522_327_673,
      arrayOf("app_metadata"), driver, "AppMetadata.sq", "selectAll", """
  |SELECT app_metadata.key, app_metadata.value FROM app_metadata
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectAll(): Query<App_metadata> = selectAll { key, value_ ->
    App_metadata(
      key,
      value_
    )
  }

  public fun selectByKey(key: String): Query<String> = SelectByKeyQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectKeysWithPrefix(prefix: String): Query<String> = SelectKeysWithPrefixQuery(prefix)
      { cursor ->
    cursor.getString(0)!!
  }

  public fun upsert(key: String, value_: String): QueryResult<Long> {
    // INSERT OR REPLACE deletes any row that conflicts on a unique constraint before inserting, so
    // writing a key that already exists replaces its value rather than failing.
    val result = driver.execute(2_070_672_365, """INSERT OR REPLACE INTO app_metadata(key, value) VALUES (?, ?)""",
        2) {
      bindString(0, key)
      bindString(1, value_)
    }
    // Runs after the statement so listeners of app_metadata queries re-read the changed table; the
    // same number is passed here as to execute.
    notifyQueries(2_070_672_365) { emit ->
      emit("app_metadata")
    }
    return result
  }

  public fun deleteByKey(key: String): QueryResult<Long> {
    val result = driver.execute(290_959_263, """DELETE FROM app_metadata WHERE key = ?""", 1) {
      bindString(0, key)
    }
    notifyQueries(290_959_263) { emit ->
      emit("app_metadata")
    }
    return result
  }

  public fun deleteByKeyPrefix(prefix: String): QueryResult<Long> {
    val result = driver.execute(1_083_235_089, """DELETE FROM app_metadata WHERE key LIKE ?""", 1) {
      bindString(0, prefix)
    }
    notifyQueries(1_083_235_089) { emit ->
      emit("app_metadata")
    }
    return result
  }

  /**
   * Keeps the key as a field so every re-execution after a change notification binds the same
   * value.
   */
  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("app_metadata", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("app_metadata", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_628_236_526,
        """SELECT value FROM app_metadata WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "AppMetadata.sq:selectByKey"
  }

  private inner class SelectKeysWithPrefixQuery<out T : Any>(
    public val prefix: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("app_metadata", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("app_metadata", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_678_173_594,
        """SELECT key FROM app_metadata WHERE key LIKE ? || '%'""", mapper, 1) {
      bindString(0, prefix)
    }

    override fun toString(): String = "AppMetadata.sq:selectKeysWithPrefix"
  }
}
