/*
 * Reads and writes the cash_register_close table through a SqlDriver, with one row per register
 * close holding its cash, card, transfer and refund totals in cents. Each select has two forms: a
 * generic one that feeds cursor columns in a fixed order to a caller's mapper, and a convenience
 * one that builds Cash_register_close or SelectForDayManifest through that mapper. The returned
 * Query objects run their SQL only when executed, and they re-run when the table changes. Every
 * write calls driver.execute and then notifyQueries with the key "cash_register_close", which is
 * the key each query's listener is registered under, so observers of any select here hear of each
 * insert, update or delete. Rows are added by insert, which leaves synced_at out, or merged from
 * server data by insertFromServerIfAbsent and completeFromServer; selectUnsyncedCloses and
 * updateSyncedAt track which rows still lack a sync time.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement
import com.brarolia.pos.db.cashRegisterClose.SelectForDayManifest

/**
 * Keeps no state of its own beyond the driver held by TransacterImpl. notifyQueries comes from
 * that base class, and inside a transaction opened through it the notifications are held until the
 * transaction ends.
 */
class CashRegisterCloseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query for the close with the greatest closed_at for one branch and register, and
   * LIMIT 1 makes it yield zero or one row. The cursor lambda reads columns 0 to 23 in SELECT
   * order. Indexes 0 to 18 and 22 are forced non-null with !!, so a NULL in any of them throws
   * NullPointerException while mapping, while 19, 20, 21 and 23 pass through as nullable strings.
   * closed_at is compared as stored, so its format decides which close counts as last, and on ties
   * the SQL does not fix which row comes back.
   */
  public fun <T : Any> selectLastClose(
    branch_id: String,
    register_id: String,
    mapper: (
      id: String,
      folio: String,
      user_id: String,
      register_id: String,
      branch_id: String,
      opened_at: String,
      closed_at: String,
      cash_theoretical_cents: Long,
      cash_counted_cents: Long,
      cash_difference_cents: Long,
      card_total_cents: Long,
      transfer_total_cents: Long,
      grand_total_cents: Long,
      sales_count: Long,
      refunds_cash_total_cents: Long,
      refunds_card_total_cents: Long,
      refunds_transfer_total_cents: Long,
      refunds_count: Long,
      opening_fund_cents: Long,
      shift_id: String?,
      business_date: String?,
      notes: String?,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectLastCloseQuery(branch_id, register_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)
    )
  }

  /**
   * Maps each row straight into Cash_register_close in column order. The lambda names register_id_
   * and branch_id_ keep the row's own values apart from the function's filter arguments, which
   * they equal anyway under the equality filter.
   */
  public fun selectLastClose(branch_id: String, register_id: String): Query<Cash_register_close> =
      selectLastClose(branch_id, register_id) { id, folio, user_id, register_id_, branch_id_,
      opened_at, closed_at, cash_theoretical_cents, cash_counted_cents, cash_difference_cents,
      card_total_cents, transfer_total_cents, grand_total_cents, sales_count,
      refunds_cash_total_cents, refunds_card_total_cents, refunds_transfer_total_cents,
      refunds_count, opening_fund_cents, shift_id, business_date, notes, created_at, synced_at ->
    Cash_register_close(
      id,
      folio,
      user_id,
      register_id_,
      branch_id_,
      opened_at,
      closed_at,
      cash_theoretical_cents,
      cash_counted_cents,
      cash_difference_cents,
      card_total_cents,
      transfer_total_cents,
      grand_total_cents,
      sales_count,
      refunds_cash_total_cents,
      refunds_card_total_cents,
      refunds_transfer_total_cents,
      refunds_count,
      opening_fund_cents,
      shift_id,
      business_date,
      notes,
      created_at,
      synced_at
    )
  }

  /**
   * Looks up closes whose id equals the argument. The SQL has no LIMIT, so the number of rows
   * depends on whether the schema keeps id unique, and the caller chooses executeAsOne,
   * executeAsOneOrNull or executeAsList to match. Column handling, and the NullPointerException on
   * unexpected NULLs, are the same as in selectLastClose.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    folio: String,
    user_id: String,
    register_id: String,
    branch_id: String,
    opened_at: String,
    closed_at: String,
    cash_theoretical_cents: Long,
    cash_counted_cents: Long,
    cash_difference_cents: Long,
    card_total_cents: Long,
    transfer_total_cents: Long,
    grand_total_cents: Long,
    sales_count: Long,
    refunds_cash_total_cents: Long,
    refunds_card_total_cents: Long,
    refunds_transfer_total_cents: Long,
    refunds_count: Long,
    opening_fund_cents: Long,
    shift_id: String?,
    business_date: String?,
    notes: String?,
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
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)
    )
  }

  /**
   * id_ is the row's id, renamed so the lambda does not shadow the lookup argument.
   */
  public fun selectById(id: String): Query<Cash_register_close> = selectById(id) { id_, folio,
      user_id, register_id, branch_id, opened_at, closed_at, cash_theoretical_cents,
      cash_counted_cents, cash_difference_cents, card_total_cents, transfer_total_cents,
      grand_total_cents, sales_count, refunds_cash_total_cents, refunds_card_total_cents,
      refunds_transfer_total_cents, refunds_count, opening_fund_cents, shift_id, business_date,
      notes, created_at, synced_at ->
    Cash_register_close(
      id_,
      folio,
      user_id,
      register_id,
      branch_id,
      opened_at,
      closed_at,
      cash_theoretical_cents,
      cash_counted_cents,
      cash_difference_cents,
      card_total_cents,
      transfer_total_cents,
      grand_total_cents,
      sales_count,
      refunds_cash_total_cents,
      refunds_card_total_cents,
      refunds_transfer_total_cents,
      refunds_count,
      opening_fund_cents,
      shift_id,
      business_date,
      notes,
      created_at,
      synced_at
    )
  }

  /**
   * Filters on folio by equality with no LIMIT, so a folio shared by several rows returns all of
   * them unless the schema forbids that.
   */
  public fun <T : Any> selectByFolio(folio: String, mapper: (
    id: String,
    folio: String,
    user_id: String,
    register_id: String,
    branch_id: String,
    opened_at: String,
    closed_at: String,
    cash_theoretical_cents: Long,
    cash_counted_cents: Long,
    cash_difference_cents: Long,
    card_total_cents: Long,
    transfer_total_cents: Long,
    grand_total_cents: Long,
    sales_count: Long,
    refunds_cash_total_cents: Long,
    refunds_card_total_cents: Long,
    refunds_transfer_total_cents: Long,
    refunds_count: Long,
    opening_fund_cents: Long,
    shift_id: String?,
    business_date: String?,
    notes: String?,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = SelectByFolioQuery(folio) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)
    )
  }

  /**
   * id_ and folio_ carry the row's values; folio_ avoids shadowing the folio argument.
   */
  public fun selectByFolio(folio: String): Query<Cash_register_close> = selectByFolio(folio) {
      id_, folio_, user_id, register_id, branch_id, opened_at, closed_at, cash_theoretical_cents,
      cash_counted_cents, cash_difference_cents, card_total_cents, transfer_total_cents,
      grand_total_cents, sales_count, refunds_cash_total_cents, refunds_card_total_cents,
      refunds_transfer_total_cents, refunds_count, opening_fund_cents, shift_id, business_date,
      notes, created_at, synced_at ->
    Cash_register_close(
      id_,
      folio_,
      user_id,
      register_id,
      branch_id,
      opened_at,
      closed_at,
      cash_theoretical_cents,
      cash_counted_cents,
      cash_difference_cents,
      card_total_cents,
      transfer_total_cents,
      grand_total_cents,
      sales_count,
      refunds_cash_total_cents,
      refunds_card_total_cents,
      refunds_transfer_total_cents,
      refunds_count,
      opening_fund_cents,
      shift_id,
      business_date,
      notes,
      created_at,
      synced_at
    )
  }

  /**
   * Pages through the closes of a branch, newest closed_at first, with register_id optional: null
   * means every register of the branch. limit and offset go straight into LIMIT and OFFSET, so
   * limit 20 with offset 40 returns the 41st to 60th rows in that order, and an offset past the
   * end gives an empty list. A close added with a later closed_at lands on the first page and
   * pushes every later row down by one, so pages read at different times can repeat a row.
   */
  public fun <T : Any> selectByBranchAndRegister(
    branch_id: String,
    register_id: String?,
    limit: Long,
    offset: Long,
    mapper: (
      id: String,
      folio: String,
      user_id: String,
      register_id: String,
      branch_id: String,
      opened_at: String,
      closed_at: String,
      cash_theoretical_cents: Long,
      cash_counted_cents: Long,
      cash_difference_cents: Long,
      card_total_cents: Long,
      transfer_total_cents: Long,
      grand_total_cents: Long,
      sales_count: Long,
      refunds_cash_total_cents: Long,
      refunds_card_total_cents: Long,
      refunds_transfer_total_cents: Long,
      refunds_count: Long,
      opening_fund_cents: Long,
      shift_id: String?,
      business_date: String?,
      notes: String?,
      created_at: String,
      synced_at: String?,
    ) -> T,
  ): Query<T> = SelectByBranchAndRegisterQuery(branch_id, register_id, limit, offset) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)
    )
  }

  public fun selectByBranchAndRegister(
    branch_id: String,
    register_id: String?,
    limit: Long,
    offset: Long,
  ): Query<Cash_register_close> = selectByBranchAndRegister(branch_id, register_id, limit, offset)
      { id, folio, user_id, register_id_, branch_id_, opened_at, closed_at,
      cash_theoretical_cents, cash_counted_cents, cash_difference_cents, card_total_cents,
      transfer_total_cents, grand_total_cents, sales_count, refunds_cash_total_cents,
      refunds_card_total_cents, refunds_transfer_total_cents, refunds_count, opening_fund_cents,
      shift_id, business_date, notes, created_at, synced_at ->
    Cash_register_close(
      id,
      folio,
      user_id,
      register_id_,
      branch_id_,
      opened_at,
      closed_at,
      cash_theoretical_cents,
      cash_counted_cents,
      cash_difference_cents,
      card_total_cents,
      transfer_total_cents,
      grand_total_cents,
      sales_count,
      refunds_cash_total_cents,
      refunds_card_total_cents,
      refunds_transfer_total_cents,
      refunds_count,
      opening_fund_cents,
      shift_id,
      business_date,
      notes,
      created_at,
      synced_at
    )
  }

  /**
   * Counts rows under the same branch and optional register filter as selectByBranchAndRegister,
   * so its total matches the rows that call pages over. COUNT(*) always returns exactly one row,
   * which makes the !! on column 0 hold, and an empty match yields 0.
   */
  public fun countByBranchAndRegister(branch_id: String, register_id: String?): Query<Long> =
      CountByBranchAndRegisterQuery(branch_id, register_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns every close whose synced_at is still NULL, oldest created_at first. Unlike the other
   * selects it is built with the Query factory function, which is passed the table name as the
   * only listened key, the driver, a file and label pair used for toString, and fixed SQL. A row
   * leaves this list once updateSyncedAt or completeFromServer sets a non-null synced_at, and it
   * comes back if updateSyncedAt later stores null.
   */
  public fun <T : Any> selectUnsyncedCloses(mapper: (
    id: String,
    folio: String,
    user_id: String,
    register_id: String,
    branch_id: String,
    opened_at: String,
    closed_at: String,
    cash_theoretical_cents: Long,
    cash_counted_cents: Long,
    cash_difference_cents: Long,
    card_total_cents: Long,
    transfer_total_cents: Long,
    grand_total_cents: Long,
    sales_count: Long,
    refunds_cash_total_cents: Long,
    refunds_card_total_cents: Long,
    refunds_transfer_total_cents: Long,
    refunds_count: Long,
    opening_fund_cents: Long,
    shift_id: String?,
    business_date: String?,
    notes: String?,
    created_at: String,
    synced_at: String?,
  ) -> T): Query<T> = Query(-612619206, arrayOf("cash_register_close"), driver,
      "CashRegisterClose.sq", "selectUnsyncedCloses",
      """
      |SELECT cash_register_close.id, cash_register_close.folio, cash_register_close.user_id, cash_register_close.register_id, cash_register_close.branch_id, cash_register_close.opened_at, cash_register_close.closed_at, cash_register_close.cash_theoretical_cents, cash_register_close.cash_counted_cents, cash_register_close.cash_difference_cents, cash_register_close.card_total_cents, cash_register_close.transfer_total_cents, cash_register_close.grand_total_cents, cash_register_close.sales_count, cash_register_close.refunds_cash_total_cents, cash_register_close.refunds_card_total_cents, cash_register_close.refunds_transfer_total_cents, cash_register_close.refunds_count, cash_register_close.opening_fund_cents, cash_register_close.shift_id, cash_register_close.business_date, cash_register_close.notes, cash_register_close.created_at, cash_register_close.synced_at FROM cash_register_close WHERE synced_at IS NULL ORDER BY created_at ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)!!,
      cursor.getString(23)
    )
  }

  public fun selectUnsyncedCloses(): Query<Cash_register_close> = selectUnsyncedCloses { id, folio,
      user_id, register_id, branch_id, opened_at, closed_at, cash_theoretical_cents,
      cash_counted_cents, cash_difference_cents, card_total_cents, transfer_total_cents,
      grand_total_cents, sales_count, refunds_cash_total_cents, refunds_card_total_cents,
      refunds_transfer_total_cents, refunds_count, opening_fund_cents, shift_id, business_date,
      notes, created_at, synced_at ->
    Cash_register_close(
      id,
      folio,
      user_id,
      register_id,
      branch_id,
      opened_at,
      closed_at,
      cash_theoretical_cents,
      cash_counted_cents,
      cash_difference_cents,
      card_total_cents,
      transfer_total_cents,
      grand_total_cents,
      sales_count,
      refunds_cash_total_cents,
      refunds_card_total_cents,
      refunds_transfer_total_cents,
      refunds_count,
      opening_fund_cents,
      shift_id,
      business_date,
      notes,
      created_at,
      synced_at
    )
  }

  /**
   * Lists id and grand_total_cents for one register's closes whose created_at lies in the
   * half-open window from fromInstant inclusive to toInstant exclusive, oldest first. A row whose
   * created_at equals toInstant is left for the next window, so back-to-back windows A to B and B
   * to C never count the same close twice. The window tests created_at, not closed_at, and
   * compares the stored text, so the bounds need the same format as created_at.
   */
  public fun <T : Any> selectForDayManifest(
    branch_id: String,
    register_id: String,
    fromInstant: String,
    toInstant: String,
    mapper: (id: String, grand_total_cents: Long) -> T,
  ): Query<T> = SelectForDayManifestQuery(branch_id, register_id, fromInstant, toInstant) { cursor
      ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Wraps each row in SelectForDayManifest, with the two columns in SELECT order.
   */
  public fun selectForDayManifest(
    branch_id: String,
    register_id: String,
    fromInstant: String,
    toInstant: String,
  ): Query<SelectForDayManifest> = selectForDayManifest(branch_id, register_id, fromInstant,
      toInstant) { id, grand_total_cents ->
    SelectForDayManifest(
      id,
      grand_total_cents
    )
  }

  /**
   * Adds a locally created close with twenty-three values. synced_at is not in the column list, so
   * the row takes that column's default; when that default is NULL the row shows up in
   * selectUnsyncedCloses. The statement has no conflict clause, so a constraint failure such as a
   * duplicate key raises an error from the driver rather than returning a zero count. Nothing here
   * checks that cash_difference_cents equals counted minus theoretical; the caller supplies all
   * three.
   */
  public fun insert(
    id: String,
    folio: String,
    user_id: String,
    register_id: String,
    branch_id: String,
    opened_at: String,
    closed_at: String,
    cash_theoretical_cents: Long,
    cash_counted_cents: Long,
    cash_difference_cents: Long,
    card_total_cents: Long,
    transfer_total_cents: Long,
    grand_total_cents: Long,
    sales_count: Long,
    refunds_cash_total_cents: Long,
    refunds_card_total_cents: Long,
    refunds_transfer_total_cents: Long,
    refunds_count: Long,
    opening_fund_cents: Long,
    shift_id: String?,
    business_date: String?,
    notes: String?,
    created_at: String,
  ): QueryResult<Long> {
    // The first number identifies this statement to the driver, which may cache the prepared form
    // under it, and notifyQueries below passes the same number. The 23 after the SQL is the
    // parameter count and has to equal the number of placeholders.
    val result = driver.execute(1318384425,
        """
    |INSERT INTO cash_register_close(
    |    id, folio, user_id, register_id, branch_id,
    |    opened_at, closed_at,
    |    cash_theoretical_cents, cash_counted_cents, cash_difference_cents,
    |    card_total_cents, transfer_total_cents, grand_total_cents,
    |    sales_count,
    |    refunds_cash_total_cents, refunds_card_total_cents, refunds_transfer_total_cents, refunds_count,
    |    opening_fund_cents, shift_id, business_date,
    |    notes, created_at
    |)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 23) {
          // Bind indexes are zero-based and follow the column-list order of the INSERT, which here
          // is also the order of the Kotlin parameters. Moving a column in the SQL means
          // renumbering every bind after it.
          bindString(0, id)
          bindString(1, folio)
          bindString(2, user_id)
          bindString(3, register_id)
          bindString(4, branch_id)
          bindString(5, opened_at)
          bindString(6, closed_at)
          bindLong(7, cash_theoretical_cents)
          bindLong(8, cash_counted_cents)
          bindLong(9, cash_difference_cents)
          bindLong(10, card_total_cents)
          bindLong(11, transfer_total_cents)
          bindLong(12, grand_total_cents)
          bindLong(13, sales_count)
          bindLong(14, refunds_cash_total_cents)
          bindLong(15, refunds_card_total_cents)
          bindLong(16, refunds_transfer_total_cents)
          bindLong(17, refunds_count)
          bindLong(18, opening_fund_cents)
          // shift_id, business_date and notes may be null, and bindString with null binds SQL
          // NULL.
          bindString(19, shift_id)
          bindString(20, business_date)
          bindString(21, notes)
          bindString(22, created_at)
        }
    // Runs after the write, so listeners re-query data that already contains the new row. Inside a
    // transaction the notification waits until the transaction finishes.
    notifyQueries(1318384425) { emit ->
      emit("cash_register_close")
    }
    return result
  }

  /**
   * Sets or clears the sync time of one close by id. A value removes the row from
   * selectUnsyncedCloses, and null puts it back. Unlike completeFromServer, this overwrites any
   * existing synced_at. An unknown id changes nothing and the result count is 0, but listeners are
   * still notified.
   */
  public fun updateSyncedAt(synced_at: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-2079112538, """UPDATE cash_register_close SET synced_at = ? WHERE id = ?""", 2)
        {
          // The SQL takes synced_at first and id second, which is the reverse of how a reader
          // might expect the key first.
          bindString(0, synced_at)
          bindString(1, id)
        }
    notifyQueries(-2079112538) { emit ->
      emit("cash_register_close")
    }
    return result
  }

  /**
   * Stores a close received from the server, with a synced_at supplied by the caller, only when
   * the insert does not conflict. INSERT OR IGNORE skips a row that would break a constraint, such
   * as an existing row with the same key, without raising an error and leaves the existing row
   * untouched; a skipped row shows as a count of 0. Changes to a row that is already present are
   * left to completeFromServer. The parameter order differs from insert: notes, created_at and
   * synced_at come before the refund and opening-fund fields.
   */
  public fun insertFromServerIfAbsent(
    id: String,
    folio: String,
    user_id: String,
    register_id: String,
    branch_id: String,
    opened_at: String,
    closed_at: String,
    cash_theoretical_cents: Long,
    cash_counted_cents: Long,
    cash_difference_cents: Long,
    card_total_cents: Long,
    transfer_total_cents: Long,
    grand_total_cents: Long,
    sales_count: Long,
    notes: String?,
    created_at: String,
    synced_at: String?,
    refunds_cash_total_cents: Long,
    refunds_card_total_cents: Long,
    refunds_transfer_total_cents: Long,
    refunds_count: Long,
    opening_fund_cents: Long,
    shift_id: String?,
    business_date: String?,
  ): QueryResult<Long> {
    // The column list, and so the placeholder order, puts notes, created_at and synced_at at
    // positions 14 to 16. The bind block below follows that order, not the order used in insert.
    val result = driver.execute(-1427751828,
        """
    |INSERT OR IGNORE INTO cash_register_close(
    |    id, folio, user_id, register_id, branch_id,
    |    opened_at, closed_at,
    |    cash_theoretical_cents, cash_counted_cents, cash_difference_cents,
    |    card_total_cents, transfer_total_cents, grand_total_cents,
    |    sales_count,
    |    notes, created_at, synced_at,
    |    refunds_cash_total_cents, refunds_card_total_cents, refunds_transfer_total_cents, refunds_count,
    |    opening_fund_cents, shift_id, business_date
    |)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 24) {
          bindString(0, id)
          bindString(1, folio)
          bindString(2, user_id)
          bindString(3, register_id)
          bindString(4, branch_id)
          bindString(5, opened_at)
          bindString(6, closed_at)
          bindLong(7, cash_theoretical_cents)
          bindLong(8, cash_counted_cents)
          bindLong(9, cash_difference_cents)
          bindLong(10, card_total_cents)
          bindLong(11, transfer_total_cents)
          bindLong(12, grand_total_cents)
          bindLong(13, sales_count)
          // Index 14 is notes here, whereas in insert index 14 is refunds_cash_total_cents, so
          // bind lines cannot be copied between the two methods.
          bindString(14, notes)
          bindString(15, created_at)
          // synced_at may be null, which leaves a server-sourced row in the unsynced list.
          bindString(16, synced_at)
          bindLong(17, refunds_cash_total_cents)
          bindLong(18, refunds_card_total_cents)
          bindLong(19, refunds_transfer_total_cents)
          bindLong(20, refunds_count)
          bindLong(21, opening_fund_cents)
          bindString(22, shift_id)
          bindString(23, business_date)
        }
    // Listeners are notified even when the row was ignored, so observers may re-run and see no
    // change.
    notifyQueries(-1427751828) { emit ->
      emit("cash_register_close")
    }
    return result
  }

  /**
   * Merges server values into an existing close without lowering what is stored locally. synced_at
   * is set only while it is still NULL, so an earlier local sync time is kept. Each refund total,
   * refunds_count and opening_fund_cents becomes the larger of the stored and the server value,
   * and a null argument keeps the stored one. For example, with refunds_count stored as 2, a
   * server value of 3 gives 3, a value of 1 gives 2 and null gives 2. shift_id and business_date
   * take the server value whenever it is non-null, even over an existing value. No row is created
   * when the id is absent, and the count is then 0.
   */
  public fun completeFromServer(
    synced_at: String?,
    refunds_cash_total_cents: Long?,
    refunds_card_total_cents: Long?,
    refunds_transfer_total_cents: Long?,
    refunds_count: Long?,
    opening_fund_cents: Long?,
    shift_id: String?,
    business_date: String?,
    id: String,
  ): QueryResult<Long> {
    // MAX here is the multi-argument scalar form, which picks the larger of its arguments within
    // this one row, not the aggregate. COALESCE turns a null argument into the column itself, so
    // the expression reduces to MAX(col, col) and the value stays unchanged.
    val result = driver.execute(-680137194,
        """
    |UPDATE cash_register_close SET
    |    synced_at = COALESCE(synced_at, ?),
    |    refunds_cash_total_cents = MAX(COALESCE(?, refunds_cash_total_cents), refunds_cash_total_cents),
    |    refunds_card_total_cents = MAX(COALESCE(?, refunds_card_total_cents), refunds_card_total_cents),
    |    refunds_transfer_total_cents = MAX(COALESCE(?, refunds_transfer_total_cents), refunds_transfer_total_cents),
    |    refunds_count = MAX(COALESCE(?, refunds_count), refunds_count),
    |    opening_fund_cents = MAX(COALESCE(?, opening_fund_cents), opening_fund_cents),
    |    shift_id = COALESCE(?, shift_id),
    |    business_date = COALESCE(?, business_date)
    |WHERE id = ?
    """.trimMargin(), 9) {
          // Binds follow the SET clauses top to bottom, with the WHERE id last at index 8; this is
          // why id is the final Kotlin parameter.
          bindString(0, synced_at)
          bindLong(1, refunds_cash_total_cents)
          bindLong(2, refunds_card_total_cents)
          bindLong(3, refunds_transfer_total_cents)
          bindLong(4, refunds_count)
          bindLong(5, opening_fund_cents)
          bindString(6, shift_id)
          bindString(7, business_date)
          bindString(8, id)
        }
    notifyQueries(-680137194) { emit ->
      emit("cash_register_close")
    }
    return result
  }

  /**
   * Removes every close, synced or not, including rows still listed by selectUnsyncedCloses. The
   * statement has no parameters, so the count passed is 0 and there is no bind block.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1459695226, """DELETE FROM cash_register_close""", 0)
    // Every query listening on cash_register_close re-runs and sees an empty table.
    notifyQueries(-1459695226) { emit ->
      emit("cash_register_close")
    }
    return result
  }

  /**
   * Query behind selectLastClose. The filter values are fixed at construction, so each
   * re-execution after a change notification reuses the same branch and register.
   */
  private inner class SelectLastCloseQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under the table name, the same key every write method passes to
     * notifyQueries, so the listener is called after each of those writes.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    /**
     * Undoes addListener under the same table key.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    /**
     * Runs only when a caller executes the Query. The mapper passed in wraps the row mapper given
     * to the constructor, and 2 is the placeholder count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-289497866,
        """
    |SELECT cash_register_close.id, cash_register_close.folio, cash_register_close.user_id, cash_register_close.register_id, cash_register_close.branch_id, cash_register_close.opened_at, cash_register_close.closed_at, cash_register_close.cash_theoretical_cents, cash_register_close.cash_counted_cents, cash_register_close.cash_difference_cents, cash_register_close.card_total_cents, cash_register_close.transfer_total_cents, cash_register_close.grand_total_cents, cash_register_close.sales_count, cash_register_close.refunds_cash_total_cents, cash_register_close.refunds_card_total_cents, cash_register_close.refunds_transfer_total_cents, cash_register_close.refunds_count, cash_register_close.opening_fund_cents, cash_register_close.shift_id, cash_register_close.business_date, cash_register_close.notes, cash_register_close.created_at, cash_register_close.synced_at FROM cash_register_close
    |WHERE branch_id = ? AND register_id = ?
    |ORDER BY closed_at DESC
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      // Indexes follow the WHERE clause, with branch first and register second.
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    /**
     * The label combines the source file and the statement name, in the same form as the pair
     * given to the Query factory in selectUnsyncedCloses.
     */
    override fun toString(): String = "CashRegisterClose.sq:selectLastClose"
  }

  /**
   * Query behind selectById; it holds only the id it filters on.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    /**
     * The SQL is a single-line string with no trimMargin call, so the text is sent exactly as
     * written.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1426415778,
        """SELECT cash_register_close.id, cash_register_close.folio, cash_register_close.user_id, cash_register_close.register_id, cash_register_close.branch_id, cash_register_close.opened_at, cash_register_close.closed_at, cash_register_close.cash_theoretical_cents, cash_register_close.cash_counted_cents, cash_register_close.cash_difference_cents, cash_register_close.card_total_cents, cash_register_close.transfer_total_cents, cash_register_close.grand_total_cents, cash_register_close.sales_count, cash_register_close.refunds_cash_total_cents, cash_register_close.refunds_card_total_cents, cash_register_close.refunds_transfer_total_cents, cash_register_close.refunds_count, cash_register_close.opening_fund_cents, cash_register_close.shift_id, cash_register_close.business_date, cash_register_close.notes, cash_register_close.created_at, cash_register_close.synced_at FROM cash_register_close WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CashRegisterClose.sq:selectById"
  }

  /**
   * Query behind selectByFolio, with the same shape as SelectByIdQuery and folio as its only
   * parameter.
   */
  private inner class SelectByFolioQuery<out T : Any>(
    public val folio: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(51648518,
        """SELECT cash_register_close.id, cash_register_close.folio, cash_register_close.user_id, cash_register_close.register_id, cash_register_close.branch_id, cash_register_close.opened_at, cash_register_close.closed_at, cash_register_close.cash_theoretical_cents, cash_register_close.cash_counted_cents, cash_register_close.cash_difference_cents, cash_register_close.card_total_cents, cash_register_close.transfer_total_cents, cash_register_close.grand_total_cents, cash_register_close.sales_count, cash_register_close.refunds_cash_total_cents, cash_register_close.refunds_card_total_cents, cash_register_close.refunds_transfer_total_cents, cash_register_close.refunds_count, cash_register_close.opening_fund_cents, cash_register_close.shift_id, cash_register_close.business_date, cash_register_close.notes, cash_register_close.created_at, cash_register_close.synced_at FROM cash_register_close WHERE folio = ?""",
        mapper, 1) {
      bindString(0, folio)
    }

    override fun toString(): String = "CashRegisterClose.sq:selectByFolio"
  }

  /**
   * Query behind selectByBranchAndRegister. Its properties use camel-case names where the public
   * function uses snake_case, and the values pass through in the same order.
   */
  private inner class SelectByBranchAndRegisterQuery<out T : Any>(
    public val branchId: String,
    public val registerId: String?,
    public val limit: Long,
    public val offset: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table, so any write re-runs every page query, not only the pages the
     * change touches.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    /**
     * The SQL text depends on registerId: null produces "register_id IS ?" and a value produces
     * "register_id = ?", so the text differs between instances. For this reason the identifier is
     * null, which tells the driver not to reuse a cached prepared statement. With registerId null,
     * the leading "? IS NULL" is true and every register of the branch matches; with a value it is
     * false, and rows need register_id equal to that value.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT cash_register_close.id, cash_register_close.folio, cash_register_close.user_id, cash_register_close.register_id, cash_register_close.branch_id, cash_register_close.opened_at, cash_register_close.closed_at, cash_register_close.cash_theoretical_cents, cash_register_close.cash_counted_cents, cash_register_close.cash_difference_cents, cash_register_close.card_total_cents, cash_register_close.transfer_total_cents, cash_register_close.grand_total_cents, cash_register_close.sales_count, cash_register_close.refunds_cash_total_cents, cash_register_close.refunds_card_total_cents, cash_register_close.refunds_transfer_total_cents, cash_register_close.refunds_count, cash_register_close.opening_fund_cents, cash_register_close.shift_id, cash_register_close.business_date, cash_register_close.notes, cash_register_close.created_at, cash_register_close.synced_at FROM cash_register_close
    |WHERE branch_id = ? AND (? IS NULL OR register_id ${ if (registerId == null) "IS" else "=" } ?)
    |ORDER BY closed_at DESC
    |LIMIT ?
    |OFFSET ?
    """.trimMargin(), mapper, 5) {
      // registerId is bound twice, once for the "? IS NULL" test and once for the register
      // comparison. Both placeholders have to stay, as the count of 5 assumes.
      bindString(0, branchId)
      bindString(1, registerId)
      bindString(2, registerId)
      // limit and offset bind as integers to LIMIT and OFFSET, after the three filter values.
      bindLong(3, limit)
      bindLong(4, offset)
    }

    override fun toString(): String = "CashRegisterClose.sq:selectByBranchAndRegister"
  }

  /**
   * Query behind countByBranchAndRegister. It shares the WHERE clause and null handling of
   * SelectByBranchAndRegisterQuery but has three placeholders.
   */
  private inner class CountByBranchAndRegisterQuery<out T : Any>(
    public val branchId: String,
    public val registerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    /**
     * Also passes null as the identifier, because the SQL switches between IS and = on registerId.
     * The WHERE has to stay in step with the paging query for the counts to match its rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM cash_register_close
    |WHERE branch_id = ? AND (? IS NULL OR register_id ${ if (registerId == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 3) {
      // Uses the same double binding of registerId as the paging query: index 1 feeds "? IS NULL"
      // and index 2 the register comparison.
      bindString(0, branchId)
      bindString(1, registerId)
      bindString(2, registerId)
    }

    override fun toString(): String = "CashRegisterClose.sq:countByBranchAndRegister"
  }

  /**
   * Query behind selectForDayManifest. Here the register is required, unlike the branch listing.
   */
  private inner class SelectForDayManifestQuery<out T : Any>(
    public val branchId: String,
    public val registerId: String,
    public val fromInstant: String,
    public val toInstant: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cash_register_close", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cash_register_close", listener = listener)
    }

    /**
     * Selects only two columns, so the cursor indexes 0 and 1 in selectForDayManifest have to
     * follow this order. The indentation differs from the other SQL strings, but trimMargin strips
     * everything up to the bar on each line, so the text sent is the same.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-159419922,
        """
        |SELECT id, grand_total_cents FROM cash_register_close
        |WHERE branch_id = ? AND register_id = ?
        |  AND created_at >= ? AND created_at < ?
        |ORDER BY created_at ASC
        """.trimMargin(), mapper, 4) {
      // Binds go branch, register, lower bound, then upper bound, matching the placeholders from
      // left to right.
      bindString(0, branchId)
      bindString(1, registerId)
      bindString(2, fromInstant)
      bindString(3, toInstant)
    }

    override fun toString(): String = "CashRegisterClose.sq:selectForDayManifest"
  }
}
