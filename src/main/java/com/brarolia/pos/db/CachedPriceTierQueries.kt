/*
 * Reads and writes the locally cached price tiers of products through a SqlDriver. The one read,
 * selectByProduct, returns a Query that binds the product id and runs its SELECT only when
 * executed. That Query listens on the cached_price_tier table. Each write runs its statement first
 * and then calls notifyQueries for that same table, so every listening selectByProduct query is
 * told to re-run.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedPriceTierQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Tiers come back by ascending min_quantity.
   */
  public fun <T : Any> selectByProduct(product_id: String, mapper: (
    id: String,
    product_id: String,
    min_quantity: Double,
    max_quantity: Double?,
    price_per_unit: Double,
  ) -> T): Query<T> = SelectByProductQuery(product_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getDouble(2)!!,
      cursor.getDouble(3),
      cursor.getDouble(4)!!
    )
  }

  /**
   * Builds Cached_price_tier rows through the generic overload. That overload force-unwraps every
   * column except max_quantity, so a NULL id, product_id, min_quantity or price_per_unit throws a
   * NullPointerException while mapping.
   */
  public fun selectByProduct(product_id: String): Query<Cached_price_tier> =
      selectByProduct(product_id) { id, product_id_, min_quantity, max_quantity, price_per_unit ->
    Cached_price_tier(
      id,
      product_id_,
      min_quantity,
      max_quantity,
      price_per_unit
    )
  }

  public fun upsert(
    id: String,
    product_id: String,
    min_quantity: Double,
    max_quantity: Double?,
    price_per_unit: Double,
  ): QueryResult<Long> {
    // On a conflict with a unique key of the table, INSERT OR REPLACE deletes the old row and
    // inserts this one instead of failing. A null max_quantity is bound as SQL NULL.
    val result = driver.execute(-551539258,
        """
    |INSERT OR REPLACE INTO cached_price_tier(id, product_id, min_quantity, max_quantity, price_per_unit)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, product_id)
          bindDouble(2, min_quantity)
          bindDouble(3, max_quantity)
          bindDouble(4, price_per_unit)
        }
    // Notifying after execute means listeners re-query only once the new row is written.
    notifyQueries(-551539258) { emit ->
      emit("cached_price_tier")
    }
    return result
  }

  /**
   * Removes every tier of one product. The returned value is the changed-row count the driver
   * reports, which is 0 when the product had no tiers.
   */
  public fun deleteByProduct(product_id: String): QueryResult<Long> {
    val result = driver.execute(1245055094,
        """DELETE FROM cached_price_tier WHERE product_id = ?""", 1) {
          bindString(0, product_id)
        }
    notifyQueries(1245055094) { emit ->
      emit("cached_price_tier")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1606342657, """DELETE FROM cached_price_tier""", 0)
    notifyQueries(-1606342657) { emit ->
      emit("cached_price_tier")
    }
    return result
  }

  private inner class SelectByProductQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_price_tier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_price_tier", listener = listener)
    }

    /**
     * Tiers with equal min_quantity come back in no fixed order, because the ORDER BY has no
     * second key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-80804795,
        """SELECT cached_price_tier.id, cached_price_tier.product_id, cached_price_tier.min_quantity, cached_price_tier.max_quantity, cached_price_tier.price_per_unit FROM cached_price_tier WHERE product_id = ? ORDER BY min_quantity ASC""",
        mapper, 1) {
          bindString(0, product_id)
        }

    override fun toString(): String = "CachedPriceTier.sq:selectByProduct"
  }
}
