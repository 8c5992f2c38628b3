/*
 * Runs SQL against the supplier table through a SqlDriver and maps each result row to a
 * caller-supplied value or a Supplier. The three read queries share one column order, read by
 * index 0 to 10 in each row mapper, and all register interest in the "supplier" table. The two
 * writes run their statement, then call notifyQueries with "supplier" so those queries' listeners
 * learn the data changed.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class SupplierQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Nothing runs until the returned Query is executed; it keeps rows whose is_active is 1, sorted
   * by name. Columns 0, 1 and 8 to 10 are read with !!, so a NULL in id, name, is_active,
   * created_at or updated_at throws instead of reaching the mapper.
   */
  public fun <T : Any> selectActive(mapper: (
    id: String,
    name: String,
    rfc: String?,
    phone: String?,
    email: String?,
    address: String?,
    contact_name: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
  ) -> T): Query<T> = Query(-1075404676, arrayOf("supplier"), driver, "Supplier.sq", "selectActive", "SELECT supplier.id, supplier.name, supplier.rfc, supplier.phone, supplier.email, supplier.address, supplier.contact_name, supplier.notes, supplier.is_active, supplier.created_at, supplier.updated_at FROM supplier WHERE is_active = 1 ORDER BY name ASC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  /**
   * Passes each column into the Supplier constructor in the same order.
   */
  public fun selectActive(): Query<Supplier> = selectActive { id, name, rfc, phone, email, address,
      contact_name, notes, is_active, created_at, updated_at ->
    Supplier(
      id,
      name,
      rfc,
      phone,
      email,
      address,
      contact_name,
      notes,
      is_active,
      created_at,
      updated_at
    )
  }

  /**
   * Same mapping as selectActive without the is_active filter, so inactive suppliers are included.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    name: String,
    rfc: String?,
    phone: String?,
    email: String?,
    address: String?,
    contact_name: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
  ) -> T): Query<T> = Query(-1718830101, arrayOf("supplier"), driver, "Supplier.sq", "selectAll", "SELECT supplier.id, supplier.name, supplier.rfc, supplier.phone, supplier.email, supplier.address, supplier.contact_name, supplier.notes, supplier.is_active, supplier.created_at, supplier.updated_at FROM supplier ORDER BY name ASC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun selectAll(): Query<Supplier> = selectAll { id, name, rfc, phone, email, address,
      contact_name, notes, is_active, created_at, updated_at ->
    Supplier(
      id,
      name,
      rfc,
      phone,
      email,
      address,
      contact_name,
      notes,
      is_active,
      created_at,
      updated_at
    )
  }

  /**
   * The id lives in SelectByIdQuery and is bound on each run, so re-executing after a table change
   * repeats the lookup for the same id.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    name: String,
    rfc: String?,
    phone: String?,
    email: String?,
    address: String?,
    contact_name: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!
    )
  }

  public fun selectById(id: String): Query<Supplier> = selectById(id) {
      // Named id_ so it does not shadow the function's id argument; it holds the row's id column.
      id_, name, rfc, phone, email, address, contact_name, notes, is_active, created_at, updated_at
    ->
    Supplier(
      id_,
      name,
      rfc,
      phone,
      email,
      address,
      contact_name,
      notes,
      is_active,
      created_at,
      updated_at
    )
  }

  /**
   * INSERT OR REPLACE: under SQLite a row conflicting on a unique constraint is deleted and the
   * new one inserted, so every column, created_at included, takes the passed value.
   */
  public fun upsert(
    id: String,
    name: String,
    rfc: String?,
    phone: String?,
    email: String?,
    address: String?,
    contact_name: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-248884727,
        """
        |INSERT OR REPLACE INTO supplier(id, name, rfc, phone, email, address, contact_name, notes, is_active, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Zero-based indexes follow the column list: 0 fills the first ? with id, 10 the last
          // with updated_at, matching the 11 placeholders declared above.
          bindString(0, id)
          bindString(1, name)
          bindString(2, rfc)
          bindString(3, phone)
          bindString(4, email)
          bindString(5, address)
          bindString(6, contact_name)
          bindString(7, notes)
          bindLong(8, is_active)
          bindString(9, created_at)
          bindString(10, updated_at)
        }
    // Comes after the write so queries listening on "supplier" re-run and see the change; without
    // it observers keep stale results.
    notifyQueries(-248884727) { emit -> emit("supplier") }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Removes every supplier row, then notifies the same listeners as upsert.
    val result = driver.execute(-361563940, """DELETE FROM supplier""", 0)
    notifyQueries(-361563940) { emit -> emit("supplier") }
    return result
  }

  /**
   * Inner so it can use the outer driver; its listeners attach to "supplier", so notifyQueries
   * from upsert or deleteAll reaches them.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("supplier", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("supplier", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1744084280,
        """SELECT supplier.id, supplier.name, supplier.rfc, supplier.phone, supplier.email, supplier.address, supplier.contact_name, supplier.notes, supplier.is_active, supplier.created_at, supplier.updated_at FROM supplier WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Supplier.sq:selectById"
  }
}
