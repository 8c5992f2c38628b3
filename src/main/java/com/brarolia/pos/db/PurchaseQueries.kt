/*
 * Gives typed read and write access to the purchase table through a SqlDriver. Each read method
 * returns a Query object built from one of the private inner classes. The query runs its SQL only
 * when executed, and it listens on the "purchase" table. Each write method runs its statement and
 * then calls notifyQueries with "purchase", so any query that is listening re-runs. Most reads
 * come in two overloads: one takes a caller lambda applied to each cursor row, and one builds a
 * Purchase or SelectForDayManifest from that lambda.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

import com.brarolia.pos.db.purchase.SelectForDayManifest

/**
 * Extends TransacterImpl, which supplies the transaction support and the notifyQueries call that
 * every write method below relies on.
 */
public class PurchaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position, 0 to 12, in the order of the SELECT list in SelectByIdQuery.
   * Reordering that list requires changing these indices. Every column except supplier_name (5)
   * and synced_at (12) is unwrapped with !!, so a NULL in any other column throws while mapping.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    supplier_id: String,
    supplier_name: String?,
    invoice_folio: String,
    purchase_date: String,
    status: String,
    total_cost_cents: Long,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)
    )
  }

  /**
   * Single-row lookup by purchase id.
   */
  public fun selectById(id: String): Query<Purchase> = selectById(id) { id_, folio, tenant_id,
      branch_id, supplier_id, supplier_name, invoice_folio, purchase_date, status,
      total_cost_cents, user_id, created_at, synced_at ->
    Purchase(
      id_,
      folio,
      tenant_id,
      branch_id,
      supplier_id,
      supplier_name,
      invoice_folio,
      purchase_date,
      status,
      total_cost_cents,
      user_id,
      created_at,
      synced_at
    )
  }

  /**
   * Counts purchases that share the given supplier and invoice folio,
   * used to detect a duplicate invoice before inserting.
   */
  public fun countDuplicateInvoice(supplier_id: String, invoice_folio: String): Query<Long> =
      CountDuplicateInvoiceQuery(supplier_id, invoice_folio) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Same shape as [countDuplicateInvoice] but the WHERE clause excludes
   * the row with the given [id].
   */
  public
      /**
       * Used when checking an existing row, so the row does not count against itself. Example:
       * purchase A has supplier S and invoice folio F. Excluding A gives 0, but if purchase B also
       * has S and F, the result is 1.
       */
      fun countDuplicateInvoiceExcluding(supplier_id: String, invoice_folio: String, id: String):
      Query<Long> = CountDuplicateInvoiceExcludingQuery(supplier_id, invoice_folio, id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Filtered, paged slice of purchases. Each filter parameter is nullable:
   * passing NULL means "no filter on that field".
   *
   * [query] is a substring match applied to both folio and invoice_folio.
   */
  public fun <T : Any> selectFiltered(
    status: String?,
    supplierId: String?,
    query: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      folio: String,
      tenant_id: String,
      branch_id: String,
      supplier_id: String,
      supplier_name: String?,
      invoice_folio: String,
      purchase_date: String,
      status: String,
      total_cost_cents: Long,
      user_id: String,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectFilteredQuery(status, supplierId, query, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12)
    )
  }

  /**
   * Filtered, paged slice of purchases. Each filter parameter is nullable:
   * passing NULL means "no filter on that field".
   *
   * [query] is a substring match applied to both folio and invoice_folio.
   */
  public
      /**
       * Delegates to the generic overload with a lambda that builds a Purchase. The filters are
       * passed through unchanged to SelectFilteredQuery.
       */
      fun selectFiltered(status: String?, supplierId: String?, query: String?, limit: Long,
      offset: Long): Query<Purchase> = selectFiltered(status, supplierId, query, limit, offset) {
      // The trailing underscores (supplier_id_, status_) keep the lambda parameters from shadowing
      // the outer status and supplierId arguments of this method.
      id_, folio, tenant_id, branch_id, supplier_id_, supplier_name, invoice_folio, purchase_date,
      status_, total_cost_cents, user_id, created_at, synced_at ->
    Purchase(
      id_,
      folio,
      tenant_id,
      branch_id,
      supplier_id_,
      supplier_name,
      invoice_folio,
      purchase_date,
      status_,
      total_cost_cents,
      user_id,
      created_at,
      synced_at
    )
  }

  /**
   * Uses the same WHERE clause as selectFiltered but has no ORDER BY, LIMIT or OFFSET, so it gives
   * the total row count for paging. Example: a count of 45 with limit 20 gives pages at offsets 0,
   * 20 and 40. Pass the same three filters to both methods, or the total will not match the pages.
   */
  public fun countFiltered(
    status: String?,
    supplierId: String?,
    query: String?,
  ): Query<Long> = CountFilteredQuery(status, supplierId, query) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Maps each row's two columns, id at index 0 and total_cost_cents at index 1, through the
   * caller's lambda. Both are unwrapped with !!.
   */
  public fun <T : Any> selectForDayManifest(
    branchId: String,
    fromInstant: String,
    toInstant: String,
    mapper: (id: String, total_cost_cents: Long) -> T,
  ): Query<T> = SelectForDayManifestQuery(branchId, fromInstant, toInstant) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public
      /**
       * Convenience overload that wraps each row in a SelectForDayManifest holding the id and
       * total_cost_cents.
       */
      fun selectForDayManifest(branchId: String, fromInstant: String, toInstant: String): Query<SelectForDayManifest>
      = selectForDayManifest(branchId, fromInstant, toInstant) { id, total_cost_cents ->
    SelectForDayManifest(
      id,
      total_cost_cents
    )
  }

  /**
   * Takes every column except synced_at, which the SQL sets to a literal NULL. The statement
   * therefore has 12 parameters for 13 columns.
   */
  public fun insert(
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    supplier_id: String,
    supplier_name: String?,
    invoice_folio: String,
    purchase_date: String,
    status: String,
    total_cost_cents: Long,
    user_id: String,
    created_at: String,
  ): QueryResult<Long> {
    // The number is the driver's statement identifier. The same value is passed to notifyQueries
    // below.
    val result = driver.execute(-1_570_223_992,
        """
    |INSERT INTO purchase(id, folio, tenant_id, branch_id, supplier_id, supplier_name, invoice_folio,
    |    purchase_date, status, total_cost_cents, user_id, created_at, synced_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL)
    """.trimMargin(), 12) {
          // Bind indices start at 0 and must follow the order of the ? placeholders. bindString
          // with a null supplier_name binds SQL NULL.
          bindString(0, id)
          bindString(1, folio)
          bindString(2, tenant_id)
          bindString(3, branch_id)
          bindString(4, supplier_id)
          bindString(5, supplier_name)
          bindString(6, invoice_folio)
          bindString(7, purchase_date)
          bindString(8, status)
          bindLong(9, total_cost_cents)
          bindString(10, user_id)
          bindString(11, created_at)
        }
    // Emitting "purchase" after the write wakes every query that registered a listener on that
    // table. Without it, open queries would keep showing the old rows.
    notifyQueries(-1_570_223_992) { emit ->
      emit("purchase")
    }
    return result
  }

  /**
   * The argument order, status then id, matches the order of the placeholders in the SQL.
   */
  public fun updateStatus(status: String, id: String): QueryResult<Long> {
    val result = driver.execute(1_050_093_738, """UPDATE purchase SET status = ? WHERE id = ?""", 2)
    {
      bindString(0, status)
      bindString(1, id)
    }
    notifyQueries(1_050_093_738) { emit ->
      emit("purchase")
    }
    return result
  }

  /**
   * Updates the header fields of a purchase; the status is changed
   * through [updateStatus].
   */
  public fun updateHeader(
    supplier_id: String,
    supplier_name: String?,
    invoice_folio: String,
    purchase_date: String,
    total_cost_cents: Long,
    id: String,
  ): QueryResult<Long> {
    // Only supplier, invoice folio, date and total are changed. Status, folio, tenant, branch,
    // user, created_at and synced_at keep their stored values.
    val result = driver.execute(721_304_389,
        """
    |UPDATE purchase
    |SET supplier_id = ?, supplier_name = ?, invoice_folio = ?, purchase_date = ?, total_cost_cents = ?
    |WHERE id = ?
    """.trimMargin(), 6) {
          bindString(0, supplier_id)
          bindString(1, supplier_name)
          bindString(2, invoice_folio)
          bindString(3, purchase_date)
          bindLong(4, total_cost_cents)
          bindString(5, id)
        }
    notifyQueries(721_304_389) { emit ->
      emit("purchase")
    }
    return result
  }

  /**
   * Insert-or-replace of a full purchase row, including synced_at.
   */
  public fun upsertFromServer(
    id: String,
    folio: String,
    tenant_id: String,
    branch_id: String,
    supplier_id: String,
    supplier_name: String?,
    invoice_folio: String,
    purchase_date: String,
    status: String,
    total_cost_cents: Long,
    user_id: String,
    created_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE in SQLite deletes any row that conflicts on a primary key or unique
    // constraint and then inserts this one. Every column, including synced_at, comes from the
    // arguments.
    val result = driver.execute(1_767_481_643,
        """
    |INSERT OR REPLACE INTO purchase(id, folio, tenant_id, branch_id, supplier_id, supplier_name, invoice_folio,
    |    purchase_date, status, total_cost_cents, user_id, created_at, synced_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 13) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, tenant_id)
          bindString(3, branch_id)
          bindString(4, supplier_id)
          bindString(5, supplier_name)
          bindString(6, invoice_folio)
          bindString(7, purchase_date)
          bindString(8, status)
          bindLong(9, total_cost_cents)
          bindString(10, user_id)
          bindString(11, created_at)
          bindString(12, synced_at)
        }
    notifyQueries(1_767_481_643) { emit ->
      emit("purchase")
    }
    return result
  }

  /**
   * Removes every purchase row with no filter, then notifies listeners like the other writes.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-2_028_303_417, """DELETE FROM purchase""", 0)
    notifyQueries(-2_028_303_417) { emit ->
      emit("purchase")
    }
    return result
  }

  /**
   * Holds the id to bind. The row mapping comes from the selectById method above.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the "purchase" table name, which is the same name every write method here
     * emits.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * Binds the id to the single placeholder and runs the query. The driver then hands the cursor
     * to the mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_873_400_515,
        """SELECT purchase.id, purchase.folio, purchase.tenant_id, purchase.branch_id, purchase.supplier_id, purchase.supplier_name, purchase.invoice_folio, purchase.purchase_date, purchase.status, purchase.total_cost_cents, purchase.user_id, purchase.created_at, purchase.synced_at FROM purchase WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Purchase.sq:selectById"
  }

  private inner class CountDuplicateInvoiceQuery<out T : Any>(
    public val supplier_id: String,
    public val invoice_folio: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * Returns one row holding COUNT(*), which is 0 when no purchase matches the supplier and
     * invoice folio pair.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_670_952_226,
        """SELECT COUNT(*) FROM purchase WHERE supplier_id = ? AND invoice_folio = ?""", mapper, 2)
        {
      bindString(0, supplier_id)
      bindString(1, invoice_folio)
    }

    override fun toString(): String = "Purchase.sq:countDuplicateInvoice"
  }

  private inner class CountDuplicateInvoiceExcludingQuery<out T : Any>(
    public val supplier_id: String,
    public val invoice_folio: String,
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * The extra condition id <> ? leaves the given row out of the count. An id that matches no row
     * leaves the count the same as countDuplicateInvoice.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_645_673_749,
        """SELECT COUNT(*) FROM purchase WHERE supplier_id = ? AND invoice_folio = ? AND id <> ?""",
        mapper, 3) {
      bindString(0, supplier_id)
      bindString(1, invoice_folio)
      bindString(2, id)
    }

    override fun toString(): String = "Purchase.sq:countDuplicateInvoiceExcluding"
  }

  private inner class SelectFilteredQuery<out T : Any>(
    public val status: String?,
    public val supplierId: String?,
    public val query: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with whether status and supplierId are
     * null, so no single statement can be kept under one id. A null filter produces "? IS NULL OR
     * status IS ?", which is true because the first ? is NULL. Example: with status "OPEN",
     * supplierId null and query "12", the query matches open purchases whose folio or
     * invoice_folio contains "12".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT purchase.id, purchase.folio, purchase.tenant_id, purchase.branch_id, purchase.supplier_id, purchase.supplier_name, purchase.invoice_folio, purchase.purchase_date, purchase.status, purchase.total_cost_cents, purchase.user_id, purchase.created_at, purchase.synced_at FROM purchase
    |WHERE (? IS NULL OR status ${ if (status == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR supplier_id ${ if (supplierId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR folio LIKE '%' || ? || '%' OR invoice_folio LIKE '%' || ? || '%')
    |ORDER BY purchase_date DESC, created_at DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 9) {
          // Each filter is bound twice, and query three times, because its placeholder appears in
          // the IS NULL test and again in each comparison. The bind order must follow the
          // placeholder order.
          bindString(0, status)
          bindString(1, status)
          bindString(2, supplierId)
          bindString(3, supplierId)
          bindString(4, query)
          bindString(5, query)
          bindString(6, query)
          // Rows are sorted by purchase_date, newest first, then by created_at, before LIMIT and
          // OFFSET cut out the page.
          bindLong(7, limit)
          bindLong(8, offset)
        }

    override fun toString(): String = "Purchase.sq:selectFiltered"
  }

  private inner class CountFilteredQuery<out T : Any>(
    public val status: String?,
    public val supplierId: String?,
    public val query: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * Uses the same WHERE clause, and builds its text the same way, as SelectFilteredQuery, which
     * is why the identifier is again null. There are 7 parameters because there is no LIMIT or
     * OFFSET.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM purchase
    |WHERE (? IS NULL OR status ${ if (status == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR supplier_id ${ if (supplierId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR folio LIKE '%' || ? || '%' OR invoice_folio LIKE '%' || ? || '%')
    """.trimMargin(), mapper, 7) {
          // The bind order matches SelectFilteredQuery exactly: status twice, supplierId twice,
          // then query three times.
          bindString(0, status)
          bindString(1, status)
          bindString(2, supplierId)
          bindString(3, supplierId)
          bindString(4, query)
          bindString(5, query)
          bindString(6, query)
        }

    override fun toString(): String = "Purchase.sq:countFiltered"
  }

  private inner class SelectForDayManifestQuery<out T : Any>(
    public val branchId: String,
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("purchase", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("purchase", listener = listener)
    }

    /**
     * Selects rows for one branch whose created_at falls in a half-open range: it includes
     * fromInstant and excludes toInstant. A row stamped exactly at toInstant therefore belongs to
     * the next range, not this one. The bounds are compared with created_at as bound strings, so
     * both must share a format in which text order is time order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-809_077_491,
        """
    |SELECT id, total_cost_cents FROM purchase
    |WHERE branch_id = ?
    |  AND created_at >= ? AND created_at < ?
    |ORDER BY created_at ASC
    """.trimMargin(), mapper, 3) {
      bindString(0, branchId)
      bindString(1, fromInstant)
      bindString(2, toInstant)
    }

    /**
     * This label is what toString reports for the query object, following the same pattern as the
     * other inner query classes.
     */
    override fun toString(): String = "Purchase.sq:selectForDayManifest"
  }
}
