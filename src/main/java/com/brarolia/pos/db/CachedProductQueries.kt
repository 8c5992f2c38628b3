/*
 * Reads and writes a local cached_product table through a SqlDriver. Read methods return lazy
 * Query objects that run their SQL only when executed, and map each row through either a
 * caller-supplied lambda or into Cached_product. Every row mapper reads twelve columns by
 * position, so the SELECT column order and the cursor indexes must stay in step. Reads with fixed
 * SQL use the library's Query factory, while reads that take arguments use private inner Query
 * subclasses, which hold those arguments and register listeners on the driver under the table
 * name. Each write runs its statement and then calls notifyQueries for cached_product, which makes
 * listening queries re-run.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl so callers can wrap several writes in one transaction, and so the write
 * methods below can call notifyQueries.
 */
public class CachedProductQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0, 1, 2, 5, 6, 7, 8 and 10 are read with !!, so a NULL stored in any of them makes
   * mapping throw a NullPointerException; only barcode, description, image_url and extra_data may
   * be null. sells_by_weight and is_active arrive as Long flags. Because the Query names
   * cached_product, it re-runs after any write in this class.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = Query(2_087_852_458, arrayOf("cached_product"), driver, "CachedProduct.sq",
      "selectAll",
      """SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data FROM cached_product ORDER BY name ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  /**
   * Builds a Cached_product from the twelve values, in the same positional order the mapper lambda
   * receives them.
   */
  public fun selectAll(): Query<Cached_product> = selectAll { id, name, sku, barcode, description,
      base_unit, sells_by_weight, min_stock, is_active, image_url, updated_at, extra_data ->
    Cached_product(
      id,
      name,
      sku,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * Uses the same columns and mapping as selectAll, but keeps only rows whose is_active equals
   * exactly 1, so a stored value such as 2 is excluded as well as 0.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = Query(-511_773_091, arrayOf("cached_product"), driver, "CachedProduct.sq",
      "selectActive",
      """SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data FROM cached_product WHERE is_active = 1 ORDER BY name ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  public fun selectActive(): Query<Cached_product> = selectActive { id, name, sku, barcode,
      description, base_unit, sells_by_weight, min_stock, is_active, image_url, updated_at,
      extra_data ->
    Cached_product(
      id,
      name,
      sku,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * WHERE id = ? has no LIMIT, so the Query may yield zero or several rows. The caller's choice of
   * executeAsOne or executeAsOneOrNull decides what happens when no row matches.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  /**
   * The lambda names its first value id_ so that it does not shadow the id argument being looked
   * up.
   */
  public fun selectById(id: String): Query<Cached_product> = selectById(id) { id_, name, sku,
      barcode, description, base_unit, sells_by_weight, min_stock, is_active, image_url, updated_at,
      extra_data ->
    Cached_product(
      id_,
      name,
      sku,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * Matches sku exactly with =, so case and any surrounding spaces must equal the stored value; no
   * LIMIT is applied.
   */
  public fun <T : Any> selectBySku(sku: String, mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = SelectBySkuQuery(sku) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  /**
   * sku_ avoids shadowing the sku argument inside the lambda.
   */
  public fun selectBySku(sku: String): Query<Cached_product> = selectBySku(sku) { id, name, sku_,
      barcode, description, base_unit, sells_by_weight, min_stock, is_active, image_url, updated_at,
      extra_data ->
    Cached_product(
      id,
      name,
      sku_,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * Both terms are wrapped as '%term%', so they match anywhere in the value. SQLite's LIKE ignores
   * ASCII case by default, and any % or _ in the input acts as a wildcard. An empty term matches
   * every active product: name "tea" with sku "" returns all active rows, because '%%' matches any
   * non-null sku.
   */
  public fun <T : Any> searchByNameOrSku(
    name: String,
    sku: String,
    mapper: (
      id: String,
      name: String,
      sku: String,
      barcode: String?,
      description: String?,
      base_unit: String,
      sells_by_weight: Long,
      min_stock: Double,
      is_active: Long,
      image_url: String?,
      updated_at: String,
      extra_data: String?,
    ) -> T,
  ): Query<T> = SearchByNameOrSkuQuery(name, sku) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  public fun searchByNameOrSku(name: String, sku: String): Query<Cached_product> =
      searchByNameOrSku(name, sku) { id, name_, sku_, barcode, description, base_unit, sells_by_weight,
      min_stock, is_active, image_url, updated_at, extra_data ->
    Cached_product(
      id,
      name_,
      sku_,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * COUNT(*) always returns exactly one row, giving 0 on an empty table, which is why column 0 is
   * read with !!.
   */
  public fun countActive(): Query<Long> = Query(1_885_183_578, arrayOf("cached_product"), driver,
      "CachedProduct.sq", "countActive", "SELECT COUNT(*) FROM cached_product WHERE is_active = 1"
      ) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Searches active products by one term against name, SKU and barcode and returns at most 15
   * rows, best matches first; the ranking is described in the query class. A null term switches
   * the barcode tests to IS NULL.
   */
  public fun <T : Any> searchByQueryOrBarcode(query: String?, mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = SearchByQueryOrBarcodeQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  public fun searchByQueryOrBarcode(query: String?): Query<Cached_product> =
      searchByQueryOrBarcode(query) { id, name, sku, barcode, description, base_unit, sells_by_weight,
      min_stock, is_active, image_url, updated_at, extra_data ->
    Cached_product(
      id,
      name,
      sku,
      barcode,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * Finds at most one active product whose barcode equals the argument; with null it instead
   * returns an active product that has no barcode.
   */
  public fun <T : Any> searchByBarcodeExact(barcode: String?, mapper: (
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
    extra_data: String?,
  ) -> T): Query<T> = SearchByBarcodeExactQuery(barcode) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getDouble(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getString(11)
    )
  }

  public fun searchByBarcodeExact(barcode: String?): Query<Cached_product> =
      searchByBarcodeExact(barcode) { id, name, sku, barcode_, description, base_unit, sells_by_weight,
      min_stock, is_active, image_url, updated_at, extra_data ->
    Cached_product(
      id,
      name,
      sku,
      barcode_,
      description,
      base_unit,
      sells_by_weight,
      min_stock,
      is_active,
      image_url,
      updated_at,
      extra_data
    )
  }

  /**
   * Writes every column except extra_data. INSERT OR REPLACE deletes a row that conflicts on a
   * unique constraint before inserting the new one, so upserting an existing product does not keep
   * the extra_data previously stored by setExtraData. Call setExtraData after upsert when both are
   * needed.
   */
  public fun upsert(
    id: String,
    name: String,
    sku: String,
    barcode: String?,
    description: String?,
    base_unit: String,
    sells_by_weight: Long,
    min_stock: Double,
    is_active: Long,
    image_url: String?,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_772_938_410,
        """
    |INSERT OR REPLACE INTO cached_product(id, name, sku, barcode, description, base_unit, sells_by_weight, min_stock, is_active, image_url, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 11) {
          // Bind indexes 0 to 10 follow the column list in the statement; barcode, description and
          // image_url may bind null.
          bindString(0, id)
          bindString(1, name)
          bindString(2, sku)
          bindString(3, barcode)
          bindString(4, description)
          bindString(5, base_unit)
          bindLong(6, sells_by_weight)
          bindDouble(7, min_stock)
          bindLong(8, is_active)
          bindString(9, image_url)
          bindString(10, updated_at)
        }
    // Runs after the statement so that queries listening on cached_product re-read the changed
    // table; the returned result is the driver's affected-row count.
    notifyQueries(1_772_938_410) { emit ->
      emit("cached_product")
    }
    return result
  }

  /**
   * Changes only extra_data for the given id. An unknown id updates 0 rows without error, and
   * listeners are still notified.
   */
  public fun setExtraData(extra_data: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-736_058_157,
        """UPDATE cached_product SET extra_data = ? WHERE id = ?""", 2) {
          bindString(0, extra_data)
          bindString(1, id)
        }
    notifyQueries(-736_058_157) { emit ->
      emit("cached_product")
    }
    return result
  }

  /**
   * Empties the table in one statement and then notifies listeners, so open queries re-run and see
   * no rows.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-849_848_677, """DELETE FROM cached_product""", 0)
    notifyQueries(-849_848_677) { emit ->
      emit("cached_product")
    }
    return result
  }

  /**
   * Keeps the id so that execute can bind it each time the query runs. addListener and
   * removeListener tie re-execution to writes that notify cached_product.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    /**
     * The statement identifier and SQL are fixed here, and the single placeholder takes the id at
     * index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(298_958_057,
        """SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data FROM cached_product WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CachedProduct.sq:selectById"
  }

  /**
   * Has the same shape as SelectByIdQuery, binding sku in place of id.
   */
  private inner class SelectBySkuQuery<out T : Any>(
    public val sku: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(677_775_119,
        """SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data FROM cached_product WHERE sku = ?""",
        mapper, 1) {
      bindString(0, sku)
    }

    override fun toString(): String = "CachedProduct.sq:selectBySku"
  }

  /**
   * value holds the name term and value_ holds the sku term, bound in that order to the two
   * placeholders.
   */
  private inner class SearchByNameOrSkuQuery<out T : Any>(
    public val value: String,
    public val value_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    /**
     * Only active rows are searched, and the results are ordered by name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_115_515_573,
        """
    |SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data FROM cached_product
    |WHERE is_active = 1
    |  AND (name LIKE '%' || ? || '%' OR sku LIKE '%' || ? || '%')
    |ORDER BY name ASC
    """.trimMargin(), mapper, 2) {
      bindString(0, value)
      bindString(1, value_)
    }

    override fun toString(): String = "CachedProduct.sq:searchByNameOrSku"
  }

  /**
   * Holds the single search term that fills all seven placeholders.
   */
  private inner class SearchByQueryOrBarcodeQuery<out T : Any>(
    public val query: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    /**
     * No statement identifier is passed because the SQL text changes with whether query is null:
     * NULL = NULL is never true in SQL, so IS is written instead. Rows rank 0 for an exact SKU
     * match ignoring case, 1 for an exact barcode, 2 for a SKU prefix, 3 for a name prefix and 4
     * otherwise, then by name. For query "cola", with no other column matching, SKU "COLA" ranks
     * 0, name "Cola Zero" ranks 3 and "Diet Cola" ranks 4.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data
    |FROM cached_product
    |WHERE is_active = 1
    |  AND (
    |    LOWER(name) LIKE '%' || LOWER(?) || '%'
    |    OR LOWER(sku) LIKE '%' || LOWER(?) || '%'
    |    OR barcode ${if (query == null) "IS" else "="} ?
    |  )
    |ORDER BY
    |  CASE WHEN LOWER(sku) = LOWER(?) THEN 0
    |       WHEN barcode ${if (query == null) "IS" else "="} ? THEN 1
    |       WHEN LOWER(sku) LIKE LOWER(?) || '%' THEN 2
    |       WHEN LOWER(name) LIKE LOWER(?) || '%' THEN 3
    |       ELSE 4
    |  END,
    |  name ASC
    |LIMIT 15
    """.trimMargin(), mapper, 7) {
      // Binds the same term seven times, in placeholder order: name, sku and barcode in WHERE,
      // then exact sku, barcode, sku prefix and name prefix in ORDER BY. With null, every LOWER(?)
      // is NULL and all LIKE tests fail, so only active products without a barcode match, all at
      // rank 1 and sorted by name.
      bindString(0, query)
      bindString(1, query)
      bindString(2, query)
      bindString(3, query)
      bindString(4, query)
      bindString(5, query)
      bindString(6, query)
    }

    override fun toString(): String = "CachedProduct.sq:searchByQueryOrBarcode"
  }

  /**
   * Holds the barcode, which may be null; it decides the SQL text and is also the bound value.
   */
  private inner class SearchByBarcodeExactQuery<out T : Any>(
    public val barcode: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    /**
     * As in SearchByQueryOrBarcodeQuery, no identifier is passed because the IS or = choice
     * changes the SQL. There is no ORDER BY, so when several active rows share the barcode, the
     * row that LIMIT 1 returns is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT cached_product.id, cached_product.name, cached_product.sku, cached_product.barcode, cached_product.description, cached_product.base_unit, cached_product.sells_by_weight, cached_product.min_stock, cached_product.is_active, cached_product.image_url, cached_product.updated_at, cached_product.extra_data
    |FROM cached_product
    |WHERE is_active = 1
    |  AND barcode ${if (barcode == null) "IS" else "="} ?
    |LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, barcode)
    }

    override fun toString(): String = "CachedProduct.sq:searchByBarcodeExact"
  }
}
