/*
 * Reads and writes rows of cached_unit_conversion, each holding an id, a product id, a from unit,
 * a to unit and a numeric factor. selectByProduct comes in two forms: one feeds the five columns
 * by position to a caller's mapper, and the other delegates to it to build Cached_unit_conversion
 * values. Each write calls notifyQueries with the table name, so live queries from selectByProduct
 * re-run.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedUnitConversionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 4 must match the column order of the SELECT in SelectByProductQuery;
   * reordering either side swaps fields or trips the non-null assertions.
   */
  public fun <T : Any> selectByProduct(product_id: String, mapper: (
    id: String,
    product_id: String,
    from_unit: String,
    to_unit: String,
    factor: Double,
  ) -> T): Query<T> = SelectByProductQuery(product_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!
    )
  }

  /**
   * The lambda names its product parameter product_id_ so it does not shadow the outer product_id
   * argument.
   */
  public fun selectByProduct(product_id: String): Query<Cached_unit_conversion> =
      selectByProduct(product_id) { id, product_id_, from_unit, to_unit, factor ->
    Cached_unit_conversion(
      id,
      product_id_,
      from_unit,
      to_unit,
      factor
    )
  }

  /**
   * With OR REPLACE, a row that conflicts on a unique key of the table is replaced. Calling this
   * again with the same key therefore updates the conversion instead of failing.
   */
  public fun upsert(
    id: String,
    product_id: String,
    from_unit: String,
    to_unit: String,
    factor: Double,
  ): QueryResult<Long> {
    val result = driver.execute(-541295687,
        """
    |INSERT OR REPLACE INTO cached_unit_conversion(id, product_id, from_unit, to_unit, factor)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, product_id)
          bindString(2, from_unit)
          bindString(3, to_unit)
          bindDouble(4, factor)
        }
    notifyQueries(-541295687) { emit ->
      emit("cached_unit_conversion")
    }
    return result
  }

  public fun deleteByProduct(product_id: String): QueryResult<Long> {
    val result = driver.execute(836156387,
        """DELETE FROM cached_unit_conversion WHERE product_id = ?""", 1) {
          bindString(0, product_id)
        }
    notifyQueries(836156387) { emit ->
      emit("cached_unit_conversion")
    }
    return result
  }

  /**
   * Clears the conversions of every product at once. Its notification makes every listening
   * selectByProduct query re-run and come back empty.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1382797012, """DELETE FROM cached_unit_conversion""", 0)
    notifyQueries(-1382797012) { emit ->
      emit("cached_unit_conversion")
    }
    return result
  }

  private inner class SelectByProductQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_unit_conversion", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_unit_conversion", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-489703502,
        """SELECT cached_unit_conversion.id, cached_unit_conversion.product_id, cached_unit_conversion.from_unit, cached_unit_conversion.to_unit, cached_unit_conversion.factor FROM cached_unit_conversion WHERE product_id = ?""",
        mapper, 1) {
          bindString(0, product_id)
        }

    override fun toString(): String = "CachedUnitConversion.sq:selectByProduct"
  }
}
