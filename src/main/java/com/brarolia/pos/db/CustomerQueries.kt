/*
 * Runs the customer table's SQL through a SqlDriver, plus one lookup of active product ids in
 * cached_product. Each read returns a Query that keeps its bound arguments, registers listeners on
 * the table it reads, and executes only when asked. The typed overloads give the generic ones a
 * mapper that builds Customer from the columns in table order. Writes execute their statement and
 * then notify the customer table, which makes every customer-listening query re-run but not the
 * cached_product query.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CustomerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Case-insensitive substring match on name, phone or email within the tenant, ordered by name.
   */
  public fun <T : Any> search(tenant_id: String, query: String, mapper: (
    id: String,
    tenant_id: String,
    name: String,
    phone: String?,
    phone_normalized: String?,
    email: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SearchQuery(tenant_id, query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Builds Customer rows from the generic search. As in every customer read here, id, tenant_id,
   * name, is_active, created_at and updated_at are force-unwrapped, so a NULL in any of them
   * throws while mapping.
   */
  public fun search(tenant_id: String, query: String): Query<Customer> =
      search(tenant_id, query) { id, tenant_id_, name, phone,
      phone_normalized, email, notes, is_active, created_at, updated_at, synced_at ->
    Customer(
      id,
      tenant_id_,
      name,
      phone,
      phone_normalized,
      email,
      notes,
      is_active,
      created_at,
      updated_at,
      synced_at
    )
  }

  public fun <T : Any> selectAll(tenant_id: String, mapper: (
    id: String,
    tenant_id: String,
    name: String,
    phone: String?,
    phone_normalized: String?,
    email: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectAllQuery(tenant_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Returns every customer of the tenant, active or not, ordered by name; no is_active filter is
   * applied.
   */
  public fun selectAll(tenant_id: String): Query<Customer> =
      selectAll(tenant_id) { id, tenant_id_, name, phone,
      phone_normalized, email, notes, is_active, created_at, updated_at, synced_at ->
    Customer(
      id,
      tenant_id_,
      name,
      phone,
      phone_normalized,
      email,
      notes,
      is_active,
      created_at,
      updated_at,
      synced_at
    )
  }

  /**
   * Matches the normalized phone exactly.
   */
  public fun <T : Any> findByPhone(tenant_id: String, phone_normalized: String, mapper: (
    id: String,
    tenant_id: String,
    name: String,
    phone: String?,
    phone_normalized: String?,
    email: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ) -> T): Query<T> = FindByPhoneQuery(tenant_id, phone_normalized) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Rows whose phone_normalized is NULL never match, because an equality test against NULL is
   * never true in SQL. So a customer cleared by releasePhoneNormalized is no longer found by
   * phone.
   */
  public fun findByPhone(tenant_id: String, phone_normalized: String): Query<Customer> =
      findByPhone(tenant_id, phone_normalized) { id, tenant_id_, name, phone,
      phone_normalized_, email, notes, is_active, created_at, updated_at, synced_at ->
    Customer(
      id,
      tenant_id_,
      name,
      phone,
      phone_normalized_,
      email,
      notes,
      is_active,
      created_at,
      updated_at,
      synced_at
    )
  }

  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    tenant_id: String,
    name: String,
    phone: String?,
    phone_normalized: String?,
    email: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)
    )
  }

  /**
   * Looks up by id alone, with no tenant_id condition, so a row belonging to any tenant is
   * returned.
   */
  public fun selectById(id: String): Query<Customer> =
      selectById(id) { id_, tenant_id, name, phone,
      phone_normalized, email, notes, is_active, created_at, updated_at, synced_at ->
    Customer(
      id_,
      tenant_id,
      name,
      phone,
      phone_normalized,
      email,
      notes,
      is_active,
      created_at,
      updated_at,
      synced_at
    )
  }

  /**
   * Ids of the active products among [id]; unknown ids are left out.
   */
  public fun selectEligibleProductIds(id: Collection<String>): Query<String> =
      SelectEligibleProductIdsQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Ids of the tenant's customers written in the half-open window [fromInstant, toInstant).
   */
  public fun selectForDayManifest(
    tenant_id: String,
    fromInstant: String,
    toInstant: String,
  ): Query<String> = SelectForDayManifestQuery(tenant_id, fromInstant, toInstant) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Clears only phone_normalized and keeps phone. Once cleared, the row no longer shares that
   * value with another row, so an upsert carrying the same phone_normalized does not delete it
   * through the REPLACE described on upsert. It also stops findByPhone from finding this row.
   */
  public fun releasePhoneNormalized(id: String): QueryResult<Long> {
    val result = driver.execute(1137041066,
        """UPDATE customer SET phone_normalized = NULL WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1137041066) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * INSERT OR REPLACE also removes another row of the tenant holding the same phone_normalized.
   */
  public fun upsert(
    id: String,
    tenant_id: String,
    name: String,
    phone: String?,
    phone_normalized: String?,
    email: String?,
    notes: String?,
    is_active: Long,
    created_at: String,
    updated_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // All eleven columns are bound by position in the order listed, and nullable arguments bind
    // SQL NULL. Replacing on the same id deletes and reinserts the row, so every column takes the
    // new value, created_at included.
    val result = driver.execute(1412105179, """
        |INSERT OR REPLACE INTO customer(id, tenant_id, name, phone, phone_normalized, email, notes, is_active, created_at, updated_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, tenant_id)
          bindString(2, name)
          bindString(3, phone)
          bindString(4, phone_normalized)
          bindString(5, email)
          bindString(6, notes)
          bindLong(7, is_active)
          bindString(8, created_at)
          bindString(9, updated_at)
          bindString(10, synced_at)
        }
    notifyQueries(1412105179) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Empties the table for every tenant, not just one.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-129491510, """DELETE FROM customer""", 0)
    notifyQueries(-129491510) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Holds tenant_id and query so the search can be re-executed. It listens on customer, so any
   * customer upsert, release or delete re-runs a live search.
   */
  private inner class SearchQuery<out T : Any>(
    public val tenant_id: String,
    public val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * Each pattern is '%' || query || '%'. With query "55", a phone of "0555" matches. An empty
     * query turns every pattern into '%%' and returns every tenant row with a non-NULL name. A %
     * or _ in the query acts as a wildcard. SQLite's LIKE folds case only for ASCII letters. A
     * NULL phone, email or phone_normalized makes its own test NULL without blocking a match on
     * the other columns.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1344163924, """
        |SELECT customer.id, customer.tenant_id, customer.name, customer.phone, customer.phone_normalized, customer.email, customer.notes, customer.is_active, customer.created_at, customer.updated_at, customer.synced_at FROM customer
        |WHERE tenant_id = ?
        |  AND (name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR email LIKE '%' || ? || '%'
        |       OR phone_normalized LIKE '%' || ? || '%')
        |ORDER BY name ASC
        """.trimMargin(), mapper, 5) {
      bindString(0, tenant_id)
      // The same text is bound to all four LIKE placeholders, one per pattern. Searching one more
      // column needs one more bind and a higher argument count.
      bindString(1, query)
      bindString(2, query)
      bindString(3, query)
      bindString(4, query)
    }

    override fun toString(): String = "Customer.sq:search"
  }

  private inner class SelectAllQuery<out T : Any>(
    public val tenant_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1486757671,
        """SELECT customer.id, customer.tenant_id, customer.name, customer.phone, customer.phone_normalized, customer.email, customer.notes, customer.is_active, customer.created_at, customer.updated_at, customer.synced_at FROM customer WHERE tenant_id = ? ORDER BY name ASC""",
        mapper, 1) {
      bindString(0, tenant_id)
    }

    override fun toString(): String = "Customer.sq:selectAll"
  }

  private inner class FindByPhoneQuery<out T : Any>(
    public val tenant_id: String,
    public val phone_normalized: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1874218958,
        """SELECT customer.id, customer.tenant_id, customer.name, customer.phone, customer.phone_normalized, customer.email, customer.notes, customer.is_active, customer.created_at, customer.updated_at, customer.synced_at FROM customer WHERE tenant_id = ? AND phone_normalized = ?""",
        mapper, 2) {
      bindString(0, tenant_id)
      bindString(1, phone_normalized)
    }

    override fun toString(): String = "Customer.sq:findByPhone"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1155193754,
        """SELECT customer.id, customer.tenant_id, customer.name, customer.phone, customer.phone_normalized, customer.email, customer.notes, customer.is_active, customer.created_at, customer.updated_at, customer.synced_at FROM customer WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Customer.sq:selectById"
  }

  /**
   * This query reads cached_product, so it listens on that table. Customer writes do not re-run
   * it, while a write that notifies cached_product does.
   */
  private inner class SelectEligibleProductIdsQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cached_product", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cached_product", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments makes one placeholder per id, so three ids give an IN list of three
      // question marks. Because the SQL text changes with the count, a null identifier is passed
      // so the driver does not cache the statement under a fixed key.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null,
          """SELECT id FROM cached_product WHERE is_active = 1 AND id IN $idIndexes""",
          mapper, id.size) {
        // Ids are bound in iteration order, index i to the i-th placeholder. A duplicate id only
        // repeats a placeholder; IN tests membership, so each matching product comes back once.
        id.forEachIndexed { index, id_ ->
          bindString(index, id_)
        }
      }
    }

    override fun toString(): String = "Customer.sq:selectEligibleProductIds"
  }

  private inner class SelectForDayManifestQuery<out T : Any>(
    public val tenant_id: String,
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("customer", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("customer", listener = listener)
    }

    /**
     * The bounds are compared as text, so the window follows time only when every updated_at and
     * both bounds share one fixed-width format. A row stamped exactly toInstant is left out and
     * one stamped fromInstant is kept, so back-to-back windows that share a bound list each row
     * once.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(937333546, """
        |SELECT id FROM customer
        |WHERE tenant_id = ?
        |  AND updated_at >= ? AND updated_at < ?
        |ORDER BY updated_at ASC
        """.trimMargin(), mapper, 3) {
      bindString(0, tenant_id)
      bindString(1, fromInstant)
      bindString(2, toInstant)
    }

    override fun toString(): String = "Customer.sq:selectForDayManifest"
  }
}
