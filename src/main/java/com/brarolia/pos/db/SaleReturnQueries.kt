/*
 * Reads and changes rows of the sale_return table, each of which records a refund issued against a
 * sale. Every read returns a Query whose cursor lambda maps columns by position, either into a
 * caller's mapper or into Sale_return, SumUnclosedRefundsByMethod or SelectForDayManifest. Reads
 * that take arguments are backed by private inner Query classes; these keep the arguments and
 * register listeners on the sale_return table. Every write runs one statement through
 * driver.execute and then calls notifyQueries with that table name, so each listening Query is
 * told to run again. Rows with a null cash_close_id form the unclosed set that the sum, count and
 * assignCashClose statements share, and rows with a null synced_at form the set that
 * selectUnsynced returns.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

import com.brarolia.pos.db.saleReturn.SelectForDayManifest

/**
 * The driver and notifyQueries used throughout come from TransacterImpl. The class keeps no other
 * state, so every call goes straight to the driver.
 */
public class SaleReturnQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the rows whose id equals the argument, by column position. Indexes 0 to 15 follow the
   * SELECT column order in SelectByIdQuery, so changing the order on either side breaks the
   * mapping. Columns 12, 13 and 15 (notes, cash_close_id, synced_at) pass through as nullable.
   * Every other column is forced with !!, so a NULL in one of them throws a NullPointerException
   * while mapping.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    folio: String,
    sale_id: String,
    sale_folio: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    refund_method: String,
    refund_amount_cents: Long,
    reason_category: String,
    reason: String,
    notes: String?,
    cash_close_id: String?,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * Builds a Sale_return from the sixteen values in column order. The lambda parameter is named
   * id_ so that it does not shadow the method argument id.
   */
  public fun selectById(id: String): Query<Sale_return> = selectById(id) { id_, folio, sale_id,
      sale_folio, tenant_id, branch_id, register_id, user_id, refund_method, refund_amount_cents,
      reason_category, reason, notes, cash_close_id, created_at, synced_at ->
    Sale_return(
      id_,
      folio,
      sale_id,
      sale_folio,
      tenant_id,
      branch_id,
      register_id,
      user_id,
      refund_method,
      refund_amount_cents,
      reason_category,
      reason,
      notes,
      cash_close_id,
      created_at,
      synced_at
    )
  }

  /**
   * Same column layout and null rules as selectById, but filtered on sale_id and ordered by
   * created_at ascending, so a sale with several returns yields them in the order they were
   * created.
   */
  public fun <T : Any> selectBySaleId(sale_id: String, mapper: (
    id: String,
    folio: String,
    sale_id: String,
    sale_folio: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    refund_method: String,
    refund_amount_cents: Long,
    reason_category: String,
    reason: String,
    notes: String?,
    cash_close_id: String?,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectBySaleIdQuery(sale_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * sale_id_ is the row's column value, which equals the argument for every row the filter lets
   * through.
   */
  public fun selectBySaleId(sale_id: String): Query<Sale_return> = selectBySaleId(sale_id) { id,
      folio, sale_id_, sale_folio, tenant_id, branch_id, register_id, user_id, refund_method,
      refund_amount_cents, reason_category, reason, notes, cash_close_id, created_at, synced_at ->
    Sale_return(
      id,
      folio,
      sale_id_,
      sale_folio,
      tenant_id,
      branch_id,
      register_id,
      user_id,
      refund_method,
      refund_amount_cents,
      reason_category,
      reason,
      notes,
      cash_close_id,
      created_at,
      synced_at
    )
  }

  /**
   * Existencia de alguna devolución para la venta dada.
   */
  public fun hasReturnsForSale(sale_id: String): Query<Boolean> = HasReturnsForSaleQuery(sale_id) {
      // EXISTS always yields exactly one row holding 0 or 1, read here as a Boolean. A sale with
      // no returns gives false rather than an empty result.
      cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Conjunto de ventas que tienen devolución.
   */
  public fun selectSaleIdsWithReturns(): Query<String> = Query(1_182_814_317,
      arrayOf("sale_return"), driver, "SaleReturn.sq", "selectSaleIdsWithReturns",
      "SELECT DISTINCT sale_id FROM sale_return") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Total reembolsado de devoluciones todavía no amarradas a un corte,
   * desglosado por método.
   */
  public fun <T : Any> sumUnclosedRefundsByMethod(
    branch_id: String,
    register_id: String,
    mapper: (refund_method: String, total: Long) -> T,
  ): Query<T> = SumUnclosedRefundsByMethodQuery(branch_id, register_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Each grouped row is wrapped in SumUnclosedRefundsByMethod. Because the statement groups by
   * refund_method, a register with no unclosed returns gives an empty list, not a zero total. For
   * example, unclosed refunds of 500 and 250 by one method and 1000 by another come back as two
   * rows, 750 and 1000.
   */
  public fun sumUnclosedRefundsByMethod(branch_id: String, register_id: String):
      Query<SumUnclosedRefundsByMethod> = sumUnclosedRefundsByMethod(branch_id, register_id) {
      refund_method, total ->
    SumUnclosedRefundsByMethod(
      refund_method,
      total
    )
  }

  /**
   * Cantidad de devoluciones de la caja todavía sin corte.
   */
  public fun countUnclosed(branch_id: String, register_id: String): Query<Long> =
      CountUnclosedQuery(branch_id, register_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Devoluciones creadas dentro del rango [desde, hasta), las más recientes primero.
   */
  public fun <T : Any> selectByDateRange(
    created_at: String,
    created_at_: String,
    mapper: (
      id: String,
      folio: String,
      sale_id: String,
      sale_folio: String,
      tenant_id: String,
      branch_id: String,
      register_id: String,
      user_id: String,
      refund_method: String,
      refund_amount_cents: Long,
      reason_category: String,
      reason: String,
      notes: String?,
      cash_close_id: String?,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectByDateRangeQuery(created_at, created_at_) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)
    )
  }

  /**
   * Both bounds are compared as text against created_at, so they must use the same format as the
   * stored values. created_at_2 only renames the row's own created_at, which would otherwise clash
   * with the first argument.
   */
  public fun selectByDateRange(created_at: String, created_at_: String): Query<Sale_return> =
      selectByDateRange(created_at, created_at_) { id, folio, sale_id, sale_folio, tenant_id,
      branch_id, register_id, user_id, refund_method, refund_amount_cents, reason_category, reason,
      notes, cash_close_id, created_at_2, synced_at ->
    Sale_return(
      id,
      folio,
      sale_id,
      sale_folio,
      tenant_id,
      branch_id,
      register_id,
      user_id,
      refund_method,
      refund_amount_cents,
      reason_category,
      reason,
      notes,
      cash_close_id,
      created_at_2,
      synced_at
    )
  }

  /**
   * Returns every row whose synced_at is NULL, oldest created_at first. The statement goes
   * straight to the Query factory with the table list sale_return, so it is watched for changes
   * like the inner query classes. A row stops appearing here once its synced_at is set, for
   * instance by completeFromServer.
   */
  public fun <T : Any> selectUnsynced(mapper: (
    id: String,
    folio: String,
    sale_id: String,
    sale_folio: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    refund_method: String,
    refund_amount_cents: Long,
    reason_category: String,
    reason: String,
    notes: String?,
    cash_close_id: String?,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = Query(-398_755_308, arrayOf("sale_return"), driver, "SaleReturn.sq",
      "selectUnsynced",
      """
      |SELECT sale_return.id, sale_return.folio, sale_return.sale_id, sale_return.sale_folio, sale_return.tenant_id, sale_return.branch_id, sale_return.register_id, sale_return.user_id, sale_return.refund_method, sale_return.refund_amount_cents, sale_return.reason_category, sale_return.reason, sale_return.notes, sale_return.cash_close_id, sale_return.created_at, sale_return.synced_at FROM sale_return WHERE synced_at IS NULL ORDER BY created_at ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)
    )
  }

  public fun selectUnsynced(): Query<Sale_return> = selectUnsynced { id, folio, sale_id, sale_folio,
      tenant_id, branch_id, register_id, user_id, refund_method, refund_amount_cents,
      reason_category, reason, notes, cash_close_id, created_at, synced_at ->
    Sale_return(
      id,
      folio,
      sale_id,
      sale_folio,
      tenant_id,
      branch_id,
      register_id,
      user_id,
      refund_method,
      refund_amount_cents,
      reason_category,
      reason,
      notes,
      cash_close_id,
      created_at,
      synced_at
    )
  }

  /**
   * Devoluciones de la caja dentro del rango de fechas dado; solo id e importe.
   */
  public fun <T : Any> selectForDayManifest(
    branchId: String,
    registerId: String,
    fromInstant: String,
    toInstant: String,
    mapper: (id: String, refund_amount_cents: Long) -> T,
  ): Query<T> = SelectForDayManifestQuery(branchId, registerId, fromInstant, toInstant) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Each (id, refund_amount_cents) pair is wrapped in SelectForDayManifest. Results come in
   * ascending created_at order.
   */
  public fun selectForDayManifest(
    branchId: String,
    registerId: String,
    fromInstant: String,
    toInstant: String,
  ): Query<SelectForDayManifest> = selectForDayManifest(branchId, registerId, fromInstant,
      toInstant) { id, refund_amount_cents ->
    SelectForDayManifest(
      id,
      refund_amount_cents
    )
  }

  /**
   * Records a new local return from fourteen caller values. cash_close_id and synced_at are
   * written as NULL literals, so every inserted row starts unclosed and unsynced. It is therefore
   * at once counted by countUnclosed and sumUnclosedRefundsByMethod and listed by selectUnsynced.
   */
  public fun insert(
    id: String,
    folio: String,
    sale_id: String,
    sale_folio: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    refund_method: String,
    refund_amount_cents: Long,
    reason_category: String,
    reason: String,
    notes: String?,
    created_at: String,
  ): QueryResult<Long> {
    // The same integer identifier goes to execute and to notifyQueries below. The 14 is the number
    // of bound parameters and must match the question marks in the statement.
    val result = driver.execute(-900_075_426,
        """
        |INSERT INTO sale_return(id, folio, sale_id, sale_folio, tenant_id, branch_id, register_id,
        |    user_id, refund_method, refund_amount_cents, reason_category, reason, notes,
        |    cash_close_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NULL, ?, NULL)
        """.trimMargin(), 14) {
          // Bind indexes are zero-based and follow the order of the placeholders, not of the
          // column list; the two NULL literals take no index.
          bindString(0, id)
          bindString(1, folio)
          bindString(2, sale_id)
          bindString(3, sale_folio)
          bindString(4, tenant_id)
          bindString(5, branch_id)
          bindString(6, register_id)
          bindString(7, user_id)
          bindString(8, refund_method)
          bindLong(9, refund_amount_cents)
          bindString(10, reason_category)
          bindString(11, reason)
          bindString(12, notes)
          // created_at fills the fourteenth placeholder, which comes after the cash_close_id NULL
          // in VALUES. That is why index 13 is right even though created_at is the fifteenth
          // column.
          bindString(13, created_at)
        }
    // Tells listeners on sale_return that the table changed, so live queries such as countUnclosed
    // run again. This happens after every call, however many rows changed.
    notifyQueries(-900_075_426) { emit ->
      emit("sale_return")
    }
    return result
  }

  /**
   * Liga al corte las devoluciones de la caja todavía sin corte.
   */
  public fun assignCashClose(
    cash_close_id: String?,
    branch_id: String,
    register_id: String,
  ): QueryResult<Long> {
    // Stamps the given close id on each row of this branch and register whose cash_close_id is
    // still NULL. Rows already tied to a close are left alone, so a second call does not move
    // returns between closes. Read sumUnclosedRefundsByMethod or countUnclosed before this call,
    // because afterwards these rows no longer match their cash_close_id IS NULL filter. Passing
    // null writes NULL over NULL and leaves the rows unclosed.
    val result = driver.execute(-1_820_192_175,
        """
        |UPDATE sale_return SET cash_close_id = ?
        |WHERE branch_id = ? AND register_id = ? AND cash_close_id IS NULL
        """.trimMargin(), 3) {
          bindString(0, cash_close_id)
          bindString(1, branch_id)
          bindString(2, register_id)
        }
    notifyQueries(-1_820_192_175) { emit ->
      emit("sale_return")
    }
    return result
  }

  /**
   * Inserta una devolución recibida del servidor; se ignora si el id ya existe.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    folio: String,
    sale_id: String,
    sale_folio: String,
    tenant_id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    refund_method: String,
    refund_amount_cents: Long,
    reason_category: String,
    reason: String,
    notes: String?,
    cash_close_id: String?,
    created_at: String,
    synced_at: String?,
  ): QueryResult<Long> {
    // INSERT OR IGNORE makes the database skip, without error, a row that would break a uniqueness
    // or other conflict constraint, so receiving the same server record again does not fail. An
    // existing row is not updated. Unlike insert, all sixteen columns, cash_close_id and synced_at
    // included, come from the caller.
    val result = driver.execute(881_604_193,
        """
        |INSERT OR IGNORE INTO sale_return(id, folio, sale_id, sale_folio, tenant_id, branch_id,
        |    register_id, user_id, refund_method, refund_amount_cents, reason_category, reason, notes,
        |    cash_close_id, created_at, synced_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, sale_id)
          bindString(3, sale_folio)
          bindString(4, tenant_id)
          bindString(5, branch_id)
          bindString(6, register_id)
          bindString(7, user_id)
          bindString(8, refund_method)
          bindLong(9, refund_amount_cents)
          bindString(10, reason_category)
          bindString(11, reason)
          bindString(12, notes)
          bindString(13, cash_close_id)
          bindString(14, created_at)
          bindString(15, synced_at)
        }
    // Listeners are notified even when the insert was ignored.
    notifyQueries(881_604_193) { emit ->
      emit("sale_return")
    }
    return result
  }

  /**
   * Completa con datos del servidor solo los campos que localmente siguen vacíos.
   */
  public fun completeFromServer(
    cash_close_id: String?,
    notes: String?,
    synced_at: String?,
    id: String,
  ): QueryResult<Long> {
    // Each COALESCE keeps the column's current value when it is non-null and takes the argument
    // only otherwise, so local data always wins. Example: a row with cash_close_id NULL, notes set
    // and synced_at NULL, given C, N and S, ends with cash_close_id C, its own notes and synced_at
    // S. A null argument leaves its column unchanged.
    val result = driver.execute(-1_412_971_573,
        """
        |UPDATE sale_return SET
        |    cash_close_id = COALESCE(cash_close_id, ?),
        |    notes = COALESCE(notes, ?),
        |    synced_at = COALESCE(synced_at, ?)
        |WHERE id = ?
        """.trimMargin(), 4) {
          bindString(0, cash_close_id)
          bindString(1, notes)
          bindString(2, synced_at)
          // id is the last placeholder, in the WHERE clause, so it binds at index 3 after the
          // three SET values. If no row matches the id, nothing changes.
          bindString(3, id)
        }
    notifyQueries(-1_412_971_573) { emit ->
      emit("sale_return")
    }
    return result
  }

  /**
   * Removes every row of sale_return, with no filter and no parameters, then notifies listeners so
   * that watching queries see the empty table.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-640_365_519, """DELETE FROM sale_return""", 0)
    notifyQueries(-640_365_519) { emit ->
      emit("sale_return")
    }
    return result
  }

  /**
   * Keeps the id argument so that each run after a change notification binds the same value.
   * Listeners are keyed by the table name sale_return, which is the name every write in this class
   * emits.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * The mapper here turns the cursor into a QueryResult and comes from the Query base class. The
     * column order of this SELECT defines the positions that selectById reads.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_796_998_637,
        """
        |SELECT sale_return.id, sale_return.folio, sale_return.sale_id, sale_return.sale_folio, sale_return.tenant_id, sale_return.branch_id, sale_return.register_id, sale_return.user_id, sale_return.refund_method, sale_return.refund_amount_cents, sale_return.reason_category, sale_return.reason, sale_return.notes, sale_return.cash_close_id, sale_return.created_at, sale_return.synced_at FROM sale_return WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "SaleReturn.sq:selectById"
  }

  /**
   * Works like SelectByIdQuery but keeps sale_id, and its column order must match the indexes read
   * in selectBySaleId.
   */
  private inner class SelectBySaleIdQuery<out T : Any>(
    public val sale_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_081_836_730,
        """
        |SELECT sale_return.id, sale_return.folio, sale_return.sale_id, sale_return.sale_folio, sale_return.tenant_id, sale_return.branch_id, sale_return.register_id, sale_return.user_id, sale_return.refund_method, sale_return.refund_amount_cents, sale_return.reason_category, sale_return.reason, sale_return.notes, sale_return.cash_close_id, sale_return.created_at, sale_return.synced_at FROM sale_return WHERE sale_id = ? ORDER BY created_at ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, sale_id)
    }

    public override fun toString(): String = "SaleReturn.sq:selectBySaleId"
  }

  /**
   * Keeps sale_id for each run. Its single-column EXISTS statement is what lets hasReturnsForSale
   * read index 0 as a Boolean.
   */
  private inner class HasReturnsForSaleQuery<out T : Any>(
    public val sale_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_666_182_046,
        """SELECT EXISTS(SELECT 1 FROM sale_return WHERE sale_id = ?)""", mapper, 1) {
      bindString(0, sale_id)
    }

    public override fun toString(): String = "SaleReturn.sq:hasReturnsForSale"
  }

  private inner class SumUnclosedRefundsByMethodQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * Groups the unclosed rows of one branch and register by refund_method and sums their cents.
     * COALESCE turns a NULL sum into 0, so getLong(1)!! in the mapper always gets a value.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_177_739_144,
        """
        |SELECT refund_method, COALESCE(SUM(refund_amount_cents), 0) AS total
        |FROM sale_return
        |WHERE branch_id = ? AND register_id = ? AND cash_close_id IS NULL
        |GROUP BY refund_method
        """.trimMargin(), mapper, 2) {
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    public override fun toString(): String = "SaleReturn.sq:sumUnclosedRefundsByMethod"
  }

  /**
   * Keeps the branch and register arguments. Its filter is the same as in the sums and in
   * assignCashClose, so the count and the totals describe the same set of rows.
   */
  private inner class CountUnclosedQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * COUNT(*) always returns one row, 0 when nothing matches, so getLong(0)!! in countUnclosed
     * never meets a missing value.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-41_144_785,
        """
        |SELECT COUNT(*) FROM sale_return
        |WHERE branch_id = ? AND register_id = ? AND cash_close_id IS NULL
        """.trimMargin(), mapper, 2) {
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    public override fun toString(): String = "SaleReturn.sq:countUnclosed"
  }

  /**
   * created_at is the inclusive lower bound and created_at_ the exclusive upper bound; they bind
   * in that order at indexes 0 and 1.
   */
  private inner class SelectByDateRangeQuery<out T : Any>(
    public val created_at: String,
    public val created_at_: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * Descending order puts the newest returns first, unlike selectBySaleId and selectUnsynced.
     * With bounds A and B, a row created exactly at A is included and one created exactly at B is
     * not.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-576_126_409,
        """
        |SELECT sale_return.id, sale_return.folio, sale_return.sale_id, sale_return.sale_folio, sale_return.tenant_id, sale_return.branch_id, sale_return.register_id, sale_return.user_id, sale_return.refund_method, sale_return.refund_amount_cents, sale_return.reason_category, sale_return.reason, sale_return.notes, sale_return.cash_close_id, sale_return.created_at, sale_return.synced_at FROM sale_return WHERE created_at >= ? AND created_at < ? ORDER BY created_at DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, created_at)
      bindString(1, created_at_)
    }

    public override fun toString(): String = "SaleReturn.sq:selectByDateRange"
  }

  /**
   * Keeps the four window arguments; they bind in the order branch, register, start, end.
   */
  private inner class SelectForDayManifestQuery<out T : Any>(
    public val branchId: String,
    public val registerId: String,
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("sale_return", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("sale_return", listener = listener)
    }

    /**
     * Only id and refund_amount_cents are selected, so selectForDayManifest reads indexes 0 and 1.
     * The start bound is inclusive and the end exclusive, so two windows that share a bound never
     * both list the same return.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-38_621_597,
        """
        |SELECT id, refund_amount_cents FROM sale_return
        |WHERE branch_id = ? AND register_id = ?
        |  AND created_at >= ? AND created_at < ?
        |ORDER BY created_at ASC
        """.trimMargin(), mapper, 4) {
      bindString(0, branchId)
      bindString(1, registerId)
      bindString(2, fromInstant)
      bindString(3, toInstant)
    }

    public override fun toString(): String = "SaleReturn.sq:selectForDayManifest"
  }
}
