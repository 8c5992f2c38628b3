/*
 * Wraps the SQL for the cached_product_category link table, which pairs product ids with category
 * ids. Reads return SQLDelight Query objects built from private inner classes; each registers its
 * listener under the table names it reads and runs its SELECT only when executed. Writes go
 * through the driver and then call notifyQueries with the table they touched, so any live Query
 * listening on cached_product_category is told to re-run. The count query also listens on
 * cached_product, because its result depends on that table's is_active column.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CachedProductCategoryQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each row's first column to a non-null string; the !! assertion throws if a NULL
   * category_id is ever read.
   */
  public fun selectByProduct(product_id: String): Query<String> = SelectByProductQuery(product_id)
      { cursor ->
    cursor.getString(0)!!
  }

  public fun selectByCategory(category_id: String): Query<String> =
      SelectByCategoryQuery(category_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always yields exactly one row, so this gives 0, not an empty result, when no active
   * product is linked to the category.
   */
  public fun countActiveProductsByCategory(category_id: String): Query<Long> =
      CountActiveProductsByCategoryQuery(category_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Parameters bind by zero-based index in the order of the VALUES placeholders. With OR REPLACE,
   * a row that conflicts on a unique key of the table is replaced instead of the insert failing.
   */
  public fun insertLink(product_id: String, category_id: String): QueryResult<Long> {
    val result = driver.execute(1166225388,
        """
    |INSERT OR REPLACE INTO cached_product_category(product_id, category_id)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
          bindString(0, product_id)
          bindString(1, category_id)
        }
    // Notifying after the write means listeners re-run against the new rows; without this,
    // observers of selectByProduct, selectByCategory and the count would keep their old results.
    notifyQueries(1166225388) { emit ->
      emit("cached_product_category")
    }
    return result
  }

  public fun deleteByProduct(product_id: String): QueryResult<Long> {
    val result = driver.execute(-1353437900,
        """DELETE FROM cached_product_category WHERE product_id = ?""", 1) {
          bindString(0, product_id)
        }
    notifyQueries(-1353437900) { emit ->
      emit("cached_product_category")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(756101949, """DELETE FROM cached_product_category""", 0)
    notifyQueries(756101949) { emit ->
      emit("cached_product_category")
    }
    return result
  }

  private inner class SelectByProductQuery<out T : Any>(
    public val product_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product_category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1615669507,
        """SELECT category_id FROM cached_product_category WHERE product_id = ?""", mapper, 1) {
          bindString(0, product_id)
        }

    override fun toString(): String = "CachedProductCategory.sq:selectByProduct"
  }

  private inner class SelectByCategoryQuery<out T : Any>(
    public val category_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product_category", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product_category", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-399580310,
        """SELECT product_id FROM cached_product_category WHERE category_id = ?""", mapper, 1) {
          bindString(0, category_id)
        }

    override fun toString(): String = "CachedProductCategory.sq:selectByCategory"
  }

  private inner class CountActiveProductsByCategoryQuery<out T : Any>(
    public val category_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listening on both joined tables lets a change to a product's is_active flag refresh the
      // count, as long as whatever writes cached_product emits that table name.
      driver.addListener("cached_product_category", "cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product_category", "cached_product", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1450153621,
        """
    |SELECT COUNT(*)
    |FROM cached_product_category pc
    |JOIN cached_product p ON p.id = pc.product_id
    |WHERE pc.category_id = ? AND p.is_active = 1
    """.trimMargin(), mapper, 1) {
          bindString(0, category_id)
        }

    override fun toString(): String = "CachedProductCategory.sq:countActiveProductsByCategory"
  }
}
