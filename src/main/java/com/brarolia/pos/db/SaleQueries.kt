/*
 * Reads and changes rows of the sale table through an SqlDriver: reads return lazy Query objects
 * and writes return the driver's affected-row count. Most reads come in pairs, a generic method
 * that hands each cursor row, column by column, to a caller's mapper, and an overload whose mapper
 * builds Sale or a small result type. Inner Query subclasses, and the Query factory calls,
 * register listeners on the tables they read. Every write runs one statement and then calls
 * notifyQueries naming tables, which makes those listeners re-run their queries. Several
 * statements share filters, such as the unclosed COMPLETED sales or the history filters, and need
 * to be changed together so their results keep matching.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.brarolia.pos.db.sale.SelectForDayManifest

/**
 * Extends TransacterImpl over the same driver, which supplies notifyQueries and the transaction
 * helpers that callers can use to group several of these calls. The full-row selects all return
 * columns in one fixed order, id at index 0 through customer_id at index 17, and every Sale mapper
 * below depends on that order.
 */
class SaleQueries(
      driver: SqlDriver
    ) : TransacterImpl(driver) {
      /**
       * The mapper reads the row by position: indexes 0 to 11 use !! and throw
       * NullPointerException if a NULL sits in one of those columns, while 12 to 17 (synced_at
       * through customer_id) pass nullable values on. The indexes must follow the SELECT list in
       * SelectByIdQuery, and the query only runs when the returned Query is executed. It matches
       * id by equality, with no status filter.
       */
      public fun <T : Any> selectById(id: String, mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Puts each column into Sale in SELECT order. The lambda names the row's id id_ so that it
       * stays apart from the id argument used for the lookup.
       */
      public fun selectById(id: String): Query<Sale> = selectById(id) { id_, folio, tenant_id,
          branch_id, register_id, user_id, status, subtotal_cents, discount_cents, total_cents,
          change_cents, created_at, synced_at, voided_at, void_reason, voided_by_user_id,
          cash_close_id, customer_id ->
        Sale(
          id_,
          folio,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Matches the folio by exact equality and applies no status filter, so VOIDED sales are
       * returned as well. This is the difference from selectByFolioForReturn, which adds status =
       * 'COMPLETED' to the same lookup.
       */
      public fun <T : Any> selectByFolio(folio: String, mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Same mapping into Sale as selectById; folio_ is the row's folio column, kept apart from
       * the folio argument.
       */
      public fun selectByFolio(folio: String): Query<Sale> = selectByFolio(folio) { id, folio_,
          tenant_id, branch_id, register_id, user_id, status, subtotal_cents, discount_cents,
          total_cents, change_cents, created_at, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio_,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Busca por folio solo entre las ventas COMPLETED.
       */
      public fun <T : Any> selectByFolioForReturn(folio: String, mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T): Query<T> = SelectByFolioForReturnQuery(folio) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * A folio whose sale has any status other than COMPLETED gives no row, so "not found" and
       * "not eligible" look the same to the caller. The SQL does not look at sale_return, so a
       * COMPLETED sale that already has a return row is still found here.
       */
      public fun selectByFolioForReturn(folio: String): Query<Sale> = selectByFolioForReturn(folio)
          { id, folio_, tenant_id, branch_id, register_id, user_id, status, subtotal_cents,
          discount_cents, total_cents, change_cents, created_at, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio_,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * The SQL matches folios that contain value_ anywhere, through LIKE '%' || value_ || '%',
       * not only at the start. Only COMPLETED sales count, newest first, with at most 10 rows.
       * Example: value_ "12" matches folios "A-120" and "B-312". Any % or _ inside value_ acts as
       * a LIKE wildcard, and an empty value_ matches every folio, which gives the 10 newest
       * COMPLETED sales.
       */
      public fun <T : Any> searchByFolioPrefix(value_: String, mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T): Query<T> = SearchByFolioPrefixQuery(value_) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Wraps each matching row in Sale in the same column order as the other full-row selects.
       */
      public fun searchByFolioPrefix(value_: String): Query<Sale> = searchByFolioPrefix(value_) { id,
          folio, tenant_id, branch_id, register_id, user_id, status, subtotal_cents, discount_cents,
          total_cents, change_cents, created_at, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Returns sales of any status for one branch and register pair, newest first, capped at
       * limit rows. limit is bound as an integer, and in SQLite a negative LIMIT removes the cap.
       */
      public fun <T : Any> selectByBranchAndRegister(
        branch_id: String,
        register_id: String,
        limit: Long,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectByBranchAndRegisterQuery(branch_id, register_id, limit) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectByBranchAndRegister; branch_id_ and register_id_ are the row's own
       * columns, kept apart from the filter arguments with the same names.
       */
      public fun selectByBranchAndRegister(
        branch_id: String,
        register_id: String,
        limit: Long,
      ): Query<Sale> = selectByBranchAndRegister(branch_id, register_id, limit) { id, folio,
          tenant_id, branch_id_, register_id_, user_id, status, subtotal_cents, discount_cents,
          total_cents, change_cents, created_at, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id_,
          register_id_,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Filters on the exact status text across all branches and registers, newest first, capped
       * at limit rows. The argument must match the stored spelling exactly, such as 'COMPLETED' or
       * 'VOIDED', the literals the other statements here compare against.
       */
      public fun <T : Any> selectByStatus(
        status: String,
        limit: Long,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectByStatusQuery(status, limit) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectByStatus; status_ is the row's status column, which always equals
       * the status argument because of the filter.
       */
      public fun selectByStatus(status: String, limit: Long): Query<Sale> = selectByStatus(status,
          limit) { id, folio, tenant_id, branch_id, register_id, user_id, status_, subtotal_cents,
          discount_cents, total_cents, change_cents, created_at, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status_,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Returns a page of sales matching the optional filters; pass null to skip one.
       * `status` COMPLETED leaves out sales that have a return, RETURNED selects only those.
       *
       * Date filters are half-open `[from_date, to_date)`.
       */
      public fun <T : Any> selectHistoryPage(
        branch_id: String,
        register_id: String?,
        folio: String?,
        from_date: String?,
        to_date: String?,
        status: String?,
        limit: Long,
        offset: Long,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectHistoryPageQuery(branch_id, register_id, folio, from_date, to_date, status,
      limit, offset) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Paging example: with limit 20, offset 0 gives rows 1 to 20 of the newest-first order and
       * offset 40 gives rows 41 to 60. historyTotals with the same filters returns total_count;
       * with 45 matches, offsets 0, 20 and 40 together cover every row once.
       */
      public fun selectHistoryPage(
        branch_id: String,
        register_id: String?,
        folio: String?,
        from_date: String?,
        to_date: String?,
        status: String?,
        limit: Long,
        offset: Long,
      ): Query<Sale> = selectHistoryPage(branch_id, register_id, folio, from_date, to_date, status,
      limit, offset) { id, folio_, tenant_id, branch_id_, register_id_, user_id, status_,
          subtotal_cents, discount_cents, total_cents, change_cents, created_at, synced_at,
          voided_at, void_reason, voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio_,
          tenant_id,
          branch_id_,
          register_id_,
          user_id,
          status_,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Uses the same WHERE clause as selectHistoryPage but without ORDER BY, LIMIT or OFFSET. So
       * total_count counts the matches across all pages, and total_cents adds up their
       * total_cents. When status is null no status filter applies, and VOIDED sales are part of
       * the sum.
       */
      public fun <T : Any> historyTotals(
        branch_id: String,
        register_id: String?,
        folio: String?,
        from_date: String?,
        to_date: String?,
        status: String?,
        mapper: (total_count: Long, total_cents: Long) -> T
      ): Query<T> = HistoryTotalsQuery(branch_id, register_id, folio, from_date, to_date, status) {
          // An aggregate with no GROUP BY always gives exactly one row. COUNT is 0 and COALESCE
          // turns the NULL sum of an empty set into 0, so both !! reads hold even when no sale
          // matches.
          cursor ->
        mapper(
          cursor.getLong(0)!!,
          cursor.getLong(1)!!
        )
      }

      /**
       * Wraps the two aggregates in HistoryTotals. Each null filter argument means "no filter",
       * not "match rows where the column is NULL"; for example, a null status counts sales of
       * every status.
       */
      public fun historyTotals(
        branch_id: String,
        register_id: String?,
        folio: String?,
        from_date: String?,
        to_date: String?,
        status: String?,
      ): Query<HistoryTotals> = historyTotals(branch_id, register_id, folio, from_date, to_date,
      status) { total_count, total_cents ->
        HistoryTotals(
          total_count,
          total_cents
        )
      }

      /**
       * Both bounds are inclusive (created_at >= the first and <= the second), unlike the
       * half-open ranges of the history and manifest queries. Any status, newest first, no limit.
       * Timestamps are compared as text, so they need one shared format for text order to match
       * time order.
       */
      public fun <T : Any> selectByBranchAndDateRange(
        branch_id: String,
        register_id: String,
        created_at: String,
        created_at_: String,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectByBranchAndDateRangeQuery(branch_id, register_id, created_at, created_at_) {
          cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectByBranchAndDateRange. created_at_2 is the row's timestamp, because
       * created_at and created_at_ already name the lower and upper bounds.
       */
      public fun selectByBranchAndDateRange(
        branch_id: String,
        register_id: String,
        created_at: String,
        created_at_: String,
      ): Query<Sale> = selectByBranchAndDateRange(branch_id, register_id, created_at, created_at_) {
          id, folio, tenant_id, branch_id_, register_id_, user_id, status, subtotal_cents,
          discount_cents, total_cents, change_cents, created_at_2, synced_at, voided_at, void_reason,
          voided_by_user_id, cash_close_id, customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id_,
          register_id_,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at_2,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Built with the Query factory instead of an inner class; arrayOf("sale") names the table
       * whose notifications re-run it. It returns COMPLETED sales whose synced_at is NULL, in no
       * stated order. A sale inserted with a null synced_at stays in this list until
       * updateSyncedAt or completeFromServer fills the column. A sale that becomes VOIDED leaves
       * the list even if it was never synced.
       */
      public fun <T : Any> selectUnsynced(mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T): Query<T> = Query(1558359556, arrayOf("sale"), driver, "Sale.sq",
      "selectUnsynced",
      """
      |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale WHERE synced_at IS NULL AND status = 'COMPLETED'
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectUnsynced. It has no arguments, because the filter lives entirely in
       * the SQL text.
       */
      public fun selectUnsynced(): Query<Sale> = selectUnsynced { id, folio, tenant_id, branch_id,
          register_id, user_id, status, subtotal_cents, discount_cents, total_cents, change_cents,
          created_at, synced_at, voided_at, void_reason, voided_by_user_id, cash_close_id,
          customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Counts every sale of the branch and register whose created_at is at or after the bound, of
       * any status and with no upper bound. It covers a single day only when the bound is that
       * day's start and no later timestamps exist. COUNT(*) always gives one row, so the !! read
       * holds.
       */
      public fun countByBranchAndRegisterToday(
        branch_id: String,
        register_id: String,
        created_at: String,
      ): Query<Long> = CountByBranchAndRegisterTodayQuery(branch_id, register_id, created_at) {
          cursor ->
        cursor.getLong(0)!!
      }

      /**
       * Adds up total_cents of COMPLETED sales in the inclusive range, and COALESCE gives 0 when
       * none match. Example: COMPLETED sales of 1500 and 2500 cents and a VOIDED one of 900 cents,
       * all in range, give 4000.
       */
      public fun sumTotalByBranchAndDateRange(
        branch_id: String,
        register_id: String,
        created_at: String,
        created_at_: String,
      ): Query<Long> = SumTotalByBranchAndDateRangeQuery(branch_id, register_id, created_at,
      created_at_) { cursor ->
        cursor.getLong(0)!!
      }

      /**
       * Lists the register's COMPLETED sales that have no cash_close_id yet, oldest first.
       * countUnclosedSales, selectUnclosedSaleIds and updateCashCloseId use the same conditions.
       * Changing one of these filters without the others makes the listed, counted and stamped
       * rows disagree.
       */
      public fun <T : Any> selectUnclosedSales(
        branch_id: String,
        register_id: String,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectUnclosedSalesQuery(branch_id, register_id) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectUnclosedSales; branch_id_ and register_id_ are the row columns,
       * kept apart from the filter arguments.
       */
      public fun selectUnclosedSales(branch_id: String, register_id: String): Query<Sale> =
          selectUnclosedSales(branch_id, register_id) { id, folio, tenant_id, branch_id_,
          register_id_, user_id, status, subtotal_cents, discount_cents, total_cents, change_cents,
          created_at, synced_at, voided_at, void_reason, voided_by_user_id, cash_close_id,
          customer_id ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id_,
          register_id_,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id
        )
      }

      /**
       * Counts the same rows that selectUnclosedSales lists. COUNT(*) always returns one row, so
       * the !! read holds even when the set is empty.
       */
      public fun countUnclosedSales(branch_id: String, register_id: String): Query<Long> =
          CountUnclosedSalesQuery(branch_id, register_id) { cursor ->
        cursor.getLong(0)!!
      }

      /**
       * Returns only the ids of the unclosed set, without ORDER BY, so no order is stated. An
       * empty list means updateCashCloseId would currently change nothing.
       */
      public fun selectUnclosedSaleIds(branch_id: String, register_id: String): Query<String> =
          SelectUnclosedSaleIdsQuery(branch_id, register_id) { cursor ->
        cursor.getString(0)!!
      }

      /**
       * When customer_id is null the SQL text uses IS, which matches COMPLETED sales with no
       * customer; with =, a NULL comparison is never true and nothing would match. Results are
       * newest first and paged with LIMIT and OFFSET.
       */
      public fun <T : Any> selectByCustomer(
        customer_id: String?,
        limit: Long,
        offset: Long,
        mapper: (
                id: String,
                folio: String,
                tenant_id: String,
                branch_id: String,
                register_id: String,
                user_id: String,
                status: String,
                subtotal_cents: Long,
                discount_cents: Long,
                total_cents: Long,
                change_cents: Long,
                created_at: String,
                synced_at: String?,
                voided_at: String?,
                void_reason: String?,
                voided_by_user_id: String?,
                cash_close_id: String?,
                customer_id: String?
              ) -> T
      ): Query<T> = SelectByCustomerQuery(customer_id, limit, offset) { cursor ->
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
          cursor.getString(11)!!,
          cursor.getString(12),
          cursor.getString(13),
          cursor.getString(14),
          cursor.getString(15),
          cursor.getString(16),
          cursor.getString(17)
        )
      }

      /**
       * Sale wrapper for selectByCustomer; customer_id_ is the row's column and equals the
       * argument, or is NULL when the argument was null.
       */
      public fun selectByCustomer(
        customer_id: String?,
        limit: Long,
        offset: Long,
      ): Query<Sale> = selectByCustomer(customer_id, limit, offset) { id, folio, tenant_id,
          branch_id, register_id, user_id, status, subtotal_cents, discount_cents, total_cents,
          change_cents, created_at, synced_at, voided_at, void_reason, voided_by_user_id,
          cash_close_id, customer_id_ ->
        Sale(
          id,
          folio,
          tenant_id,
          branch_id,
          register_id,
          user_id,
          status,
          subtotal_cents,
          discount_cents,
          total_cents,
          change_cents,
          created_at,
          synced_at,
          voided_at,
          void_reason,
          voided_by_user_id,
          cash_close_id,
          customer_id_
        )
      }

      /**
       * Always gives one row. A customer with no COMPLETED sales gets purchase_count 0,
       * total_cents 0 and a null last_purchase_at. Example: COMPLETED sales of 1000 and 2500 cents
       * give 2 and 3500. A null customer_id sums the sales that have no customer.
       */
      public fun <T : Any> customerAggregates(customer_id: String?, mapper: (
                purchase_count: Long,
                total_cents: Long,
                last_purchase_at: String?
              ) -> T): Query<T> = CustomerAggregatesQuery(customer_id) { cursor ->
        mapper(
          cursor.getLong(0)!!,
          cursor.getLong(1)!!,
          cursor.getString(2)
        )
      }

      /**
       * Wraps the three aggregates in CustomerAggregates; only last_purchase_at can be null, and
       * only when no sale matched.
       */
      public fun customerAggregates(customer_id: String?): Query<CustomerAggregates> =
          customerAggregates(customer_id) { purchase_count, total_cents, last_purchase_at ->
        CustomerAggregates(
          purchase_count,
          total_cents,
          last_purchase_at
        )
      }

      /**
       * For a customer's COMPLETED sales created at or after created_at, returns one row per
       * product. distinct_sales counts sales containing the product, not lines or quantities, so a
       * product on two lines of one sale counts once. The inner joins drop items whose product has
       * no cached_product row. There is no ORDER BY.
       */
      public fun <T : Any> selectProductAffinity(
        customer_: String?,
        created_at: String,
        mapper: (
                product_id: String,
                name: String,
                sku: String,
                base_unit: String,
                sells_by_weight: Long,
                distinct_sales: Long,
                last_purchase_at: String?
              ) -> T
      ): Query<T> = SelectProductAffinityQuery(customer_, created_at) { cursor ->
        mapper(
          cursor.getString(0)!!,
          cursor.getString(1)!!,
          cursor.getString(2)!!,
          cursor.getString(3)!!,
          cursor.getLong(4)!!,
          cursor.getLong(5)!!,
          cursor.getString(6)
        )
      }

      /**
       * The public parameter customer_ is bound as the sale's customer_id. When it is null, the
       * comparison is written with IS, so the result covers the sales that have no customer.
       */
      public fun selectProductAffinity(customer_: String?, created_at: String):
          Query<SelectProductAffinity> = selectProductAffinity(customer_, created_at) {
          product_id, name, sku, base_unit, sells_by_weight, distinct_sales,
          last_purchase_at ->
        SelectProductAffinity(
          product_id,
          name,
          sku,
          base_unit,
          sells_by_weight,
          distinct_sales,
          last_purchase_at
        )
      }

      /**
       * Timestamp of the most recent sale, any status; null when there are no sales.
       */
      public fun <T : Any> selectMaxCreatedAt(mapper: (max_created_at: String?) -> T): Query<T> = Query(
      1702379880, arrayOf("sale"), driver, "Sale.sq", "selectMaxCreatedAt",
      """
      |SELECT MAX(created_at) AS max_created_at FROM sale
      """.trimMargin()) { cursor ->
        mapper(
          cursor.getString(0)
        )
      }

      /**
       * MAX over an empty table still returns one row with a NULL value, so this Query always has
       * exactly one result, and the wrapper's field is nullable instead of the row being missing.
       */
      public fun selectMaxCreatedAt(): Query<SelectMaxCreatedAt> = selectMaxCreatedAt { max_created_at
          ->
        SelectMaxCreatedAt(
          max_created_at
        )
      }

      /**
       * Sales of one register whose `created_at` falls in the half-open range
       * `[from_instant, to_instant)`, oldest first, any status.
       */
      public fun <T : Any> selectForDayManifest(
        branch_id: String,
        register_id: String,
        from_instant: String,
        to_instant: String,
        mapper: (
                id: String,
                total_cents: Long,
                status: String
              ) -> T
      ): Query<T> = SelectForDayManifestQuery(branch_id, register_id, from_instant, to_instant) {
          cursor ->
        mapper(
          cursor.getString(0)!!,
          cursor.getLong(1)!!,
          cursor.getString(2)!!
        )
      }

      /**
       * Reads only id, total_cents and status, all three with !!. A sale stamped exactly at
       * to_instant belongs to the range that starts there, so consecutive ranges sharing a bound
       * list each sale exactly once.
       */
      public fun selectForDayManifest(
        branch_id: String,
        register_id: String,
        from_instant: String,
        to_instant: String,
      ): Query<SelectForDayManifest> = selectForDayManifest(branch_id, register_id, from_instant,
      to_instant) { id, total_cents, status ->
        SelectForDayManifest(
          id,
          total_cents,
          status
        )
      }

      /**
       * Writes 13 columns. voided_at, void_reason, voided_by_user_id, cash_close_id and
       * customer_id are not listed, so they take the table's defaults. Unlike
       * insertFromServerIfAbsent, a constraint conflict makes this statement fail instead of being
       * skipped. It returns the driver's affected-row count, 1 when the row is written.
       */
      public fun insert(
        id: String,
        folio: String,
        tenant_id: String,
        branch_id: String,
        register_id: String,
        user_id: String,
        status: String,
        subtotal_cents: Long,
        discount_cents: Long,
        total_cents: Long,
        change_cents: Long,
        created_at: String,
        synced_at: String?,
      ): QueryResult<Long> {
        // The placeholder count 13 must equal both the number of ? in the text and the bind calls
        // below, which use zero-based indexes in column-list order.
        val result = driver.execute(1437340750, """
            |INSERT INTO sale(id, folio, tenant_id, branch_id, register_id, user_id, status,
            |    subtotal_cents, discount_cents, total_cents, change_cents, created_at, synced_at)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 13) {
              bindString(0, id)
              bindString(1, folio)
              bindString(2, tenant_id)
              bindString(3, branch_id)
              bindString(4, register_id)
              bindString(5, user_id)
              bindString(6, status)
              // Amounts are integer cents bound with bindLong. The statement stores the four
              // values exactly as passed, so any relation among subtotal, discount, total and
              // change is up to the caller.
              bindLong(7, subtotal_cents)
              bindLong(8, discount_cents)
              bindLong(9, total_cents)
              bindLong(10, change_cents)
              bindString(11, created_at)
              // bindString takes a null synced_at and stores SQL NULL. With status COMPLETED, that
              // puts the new sale into selectUnsynced's results.
              bindString(12, synced_at)
            }
        // Runs after the statement returns. Every query in this class listens on sale, so all of
        // them are told to re-run; if execute throws, this step is not reached.
        notifyQueries(1437340750) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Overwrites status and all three void columns in one statement, so null arguments clear
       * whatever void details were stored. Example: a VOIDED sale updated with status COMPLETED
       * and three nulls loses its void time, reason and user. It affects 0 rows when no sale has
       * that id.
       */
      public fun updateStatus(
        status: String,
        voided_at: String?,
        void_reason: String?,
        voided_by_user_id: String?,
        id: String,
      ): QueryResult<Long> {
        // The placeholder order is the four SET values and then the id in WHERE, which is the same
        // order as the parameters and the bind indexes 0 to 4.
        val result = driver.execute(-1364686864,
            """UPDATE sale SET status = ?, voided_at = ?, void_reason = ?, voided_by_user_id = ? WHERE id = ?""",
            5) {
              bindString(0, status)
              bindString(1, voided_at)
              bindString(2, void_reason)
              bindString(3, voided_by_user_id)
              bindString(4, id)
            }
        notifyQueries(-1364686864) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * A non-null synced_at takes a COMPLETED sale out of selectUnsynced, and null puts it back.
       * It returns 0 when the id is missing.
       */
      public fun updateSyncedAt(synced_at: String?, id: String): QueryResult<Long> {
        val result = driver.execute(-1000509749, """UPDATE sale SET synced_at = ? WHERE id = ?""", 2) {
              bindString(0, synced_at)
              bindString(1, id)
            }
        notifyQueries(-1000509749) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Stamps every unclosed COMPLETED sale of the register with cash_close_id. It matches the
       * rows that the unclosed list and count reported only if no sale changed between those
       * calls. Example: three unclosed sales give a result of 3, and a second call finds none and
       * returns 0.
       */
      public fun updateCashCloseId(
        cash_close_id: String?,
        branch_id: String,
        register_id: String,
      ): QueryResult<Long> {
        // The cash_close_id IS NULL condition keeps sales already assigned to an earlier close
        // from being moved to this one, and status = 'COMPLETED' leaves VOIDED sales out of every
        // close.
        val result = driver.execute(-167080638, """
            |UPDATE sale SET cash_close_id = ?
            |WHERE branch_id = ?
            |  AND register_id = ?
            |  AND cash_close_id IS NULL
            |  AND status = 'COMPLETED'
            """.trimMargin(), 3) {
              bindString(0, cash_close_id)
              bindString(1, branch_id)
              bindString(2, register_id)
            }
        // Notifies the sale listeners, which include the unclosed list and count, so they re-run
        // and now exclude the stamped rows.
        notifyQueries(-167080638) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Replaces customer_id on one sale, and null detaches the customer. A COMPLETED sale then
       * moves between the sets that selectByCustomer and customerAggregates report, including the
       * null-customer set.
       */
      public fun setCustomer(customer_id: String?, id: String): QueryResult<Long> {
        val result = driver.execute(-1574600213, """UPDATE sale SET customer_id = ? WHERE id = ?""", 2) {
              bindString(0, customer_id)
              bindString(1, id)
            }
        notifyQueries(-1574600213) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Stores a sale with its void fields and customer but no cash_close_id, which keeps its
       * default. INSERT OR IGNORE skips a row that conflicts with a constraint, such as an
       * existing row with the same key, and returns 0 instead of failing. A repeated delivery
       * therefore leaves the stored row untouched, and completeFromServer is the method here that
       * merges values into such a row.
       */
      public fun insertFromServerIfAbsent(
        id: String,
        folio: String,
        tenant_id: String,
        branch_id: String,
        register_id: String,
        user_id: String,
        status: String,
        subtotal_cents: Long,
        discount_cents: Long,
        total_cents: Long,
        change_cents: Long,
        created_at: String,
        synced_at: String?,
        voided_at: String?,
        void_reason: String?,
        voided_by_user_id: String?,
        customer_id: String?,
      ): QueryResult<Long> {
        // There are 17 placeholders, bound with indexes 0 to 16 in the order of the column list;
        // the count argument 17 must stay equal to both.
        val result = driver.execute(1786199633, """
            |INSERT OR IGNORE INTO sale(id, folio, tenant_id, branch_id, register_id, user_id, status,
            |    subtotal_cents, discount_cents, total_cents, change_cents, created_at, synced_at,
            |    voided_at, void_reason, voided_by_user_id, customer_id)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 17) {
              bindString(0, id)
              bindString(1, folio)
              bindString(2, tenant_id)
              bindString(3, branch_id)
              bindString(4, register_id)
              bindString(5, user_id)
              bindString(6, status)
              bindLong(7, subtotal_cents)
              bindLong(8, discount_cents)
              bindLong(9, total_cents)
              bindLong(10, change_cents)
              bindString(11, created_at)
              bindString(12, synced_at)
              bindString(13, voided_at)
              bindString(14, void_reason)
              bindString(15, voided_by_user_id)
              bindString(16, customer_id)
            }
        // Notification happens even when the insert was ignored, so subscribed queries may re-run
        // without any row having changed.
        notifyQueries(1786199633) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Merges the server's copy into an existing sale: only a VOIDED status is taken over,
       * non-null values replace the stored ones and an existing `synced_at` is kept.
       */
      public fun completeFromServer(
        status: String,
        voided_at: String?,
        void_reason: String?,
        voided_by_user_id: String?,
        customer_id: String?,
        synced_at: String?,
        id: String,
      ): QueryResult<Long> {
        // Example: the stored row is COMPLETED with a null synced_at, and the server sends VOIDED,
        // void time V, reason R and synced_at S; the row becomes VOIDED with V, R and S. If the
        // server sends COMPLETED with nulls for a locally VOIDED row, the status and void fields
        // stay, because the CASE can only ever write VOIDED.
        val result = driver.execute(1356038075, """
            |UPDATE sale SET
            |    status = CASE WHEN ? = 'VOIDED' THEN 'VOIDED' ELSE status END,
            |    voided_at = COALESCE(?, voided_at),
            |    void_reason = COALESCE(?, void_reason),
            |    voided_by_user_id = COALESCE(?, voided_by_user_id),
            |    customer_id = COALESCE(?, customer_id),
            |    synced_at = COALESCE(synced_at, ?)
            |WHERE id = ?
            """.trimMargin(), 7) {
              // status is bound only so the CASE can compare it and is never written as given. A
              // null status compares as NULL, which takes the ELSE branch and keeps the stored
              // status.
              bindString(0, status)
              bindString(1, voided_at)
              bindString(2, void_reason)
              bindString(3, voided_by_user_id)
              bindString(4, customer_id)
              bindString(5, synced_at)
              bindString(6, id)
            }
        notifyQueries(1356038075) { emit ->
          emit("sale")
        }
        return result
      }

      /**
       * Deletes every sale row, with no filter, and returns the number removed.
       */
      public fun deleteAll(): QueryResult<Long> {
        val result = driver.execute(-979836351, """DELETE FROM sale""", 0)
        // Notifies listeners on payment and sale_item as well as sale, even though the statement
        // names only sale, so queries over those tables re-run after the wipe.
        notifyQueries(-979836351) { emit ->
          emit("payment")
          emit("sale")
          emit("sale_item")
        }
        return result
      }

      /**
       * Keeps its arguments as properties and binds them on every execute, so a re-run after a
       * notification uses the same arguments. Each inner class below follows the same pattern.
       */
      private inner class CountByBranchAndRegisterTodayQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        public val created_at: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        /**
         * Registers the listener under the table name sale, which every write in this class passes
         * to notifyQueries.
         */
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        /**
         * Needs to name the same tables as addListener; otherwise a listener would stay registered
         * on a table after being removed.
         */
        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * Passes a fixed integer identifier because the SQL text never changes. The queries whose
         * text depends on whether an argument is null pass null instead.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(2128362426, """
        |SELECT COUNT(*) FROM sale
        |WHERE branch_id = ? AND register_id = ?
        |  AND created_at >= ?
        """.trimMargin(), mapper, 3) {
          bindString(0, branch_id)
          bindString(1, register_id)
          bindString(2, created_at)
        }

        /**
         * Gives a printable label made of "Sale.sq:" and the query name; the other inner classes
         * build their labels the same way.
         */
        override fun toString(): String = "Sale.sq:countByBranchAndRegisterToday"
      }

      /**
       * Backs countUnclosedSales. Its WHERE clause is the unclosed-sale filter that three other
       * statements in this class repeat.
       */
      private inner class CountUnclosedSalesQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(316632077, """
        |SELECT COUNT(*) FROM sale
        |WHERE branch_id = ?
        |  AND register_id = ?
        |  AND cash_close_id IS NULL
        |  AND status = 'COMPLETED'
        """.trimMargin(), mapper, 2) {
          bindString(0, branch_id)
          bindString(1, register_id)
        }

        override fun toString(): String = "Sale.sq:countUnclosedSales"
      }

      private inner class CustomerAggregatesQuery<out T : Any>(
        public val customer_id: String?,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * The SQL text picks IS or = from the customer_id held at construction, so one Query
         * object keeps that choice on every re-run. The text differs between the two cases, and
         * the identifier passed is null.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
        |SELECT COUNT(*) AS purchase_count,
        |       COALESCE(SUM(total_cents), 0) AS total_cents,
        |       MAX(created_at) AS last_purchase_at
        |FROM sale WHERE customer_id ${ if (customer_id == null) "IS" else "=" } ? AND status = 'COMPLETED'
        """.trimMargin(), mapper, 1) {
          // There is a single placeholder in both cases. Bound as NULL with IS, it matches sales
          // whose customer_id is NULL.
          bindString(0, customer_id)
        }

        override fun toString(): String = "Sale.sq:customerAggregates"
      }

      private inner class HistoryTotalsQuery<out T : Any>(
        public val branchId: String,
        public val registerId: String?,
        public val folio: String?,
        public val fromTs: String?,
        public val toTs: String?,
        public val status: String?,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        /**
         * Also listens on sale_return, because the status branches test for sale_return rows;
         * recording a return re-runs the totals.
         */
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", "sale_return", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", "sale_return", listener = listener)
        }

        /**
         * Each optional filter has the form (? IS NULL OR condition), so its argument is bound
         * twice, and status is bound four times, once per branch. Example: status RETURNED with
         * the other filters null makes only the RETURNED branch true, which matches sales with any
         * sale_return row whatever their own status. A status such as 'FOO' matches no branch, so
         * the count is 0.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
        |SELECT COUNT(*) AS total_count, COALESCE(SUM(s.total_cents), 0) AS total_cents FROM sale s
        |WHERE s.branch_id = ? AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
        |  AND (? IS NULL OR s.folio LIKE '%' || ? || '%')
        |  AND (? IS NULL OR s.created_at >= ?)
        |  AND (? IS NULL OR s.created_at < ?)
        |  AND (? IS NULL
        |       OR (? ${ if (status == null) "IS" else "=" } 'COMPLETED' AND s.status = 'COMPLETED'
        |           AND NOT EXISTS (SELECT 1 FROM sale_return r WHERE r.sale_id = s.id))
        |       OR (? ${ if (status == null) "IS" else "=" } 'VOIDED' AND s.status = 'VOIDED')
        |       OR (? ${ if (status == null) "IS" else "=" } 'RETURNED' AND EXISTS (SELECT 1 FROM sale_return r WHERE r.sale_id = s.id)))
        """.trimMargin(), mapper, 13) {
          // Index layout: 0 branch, 1 and 2 register, 3 and 4 folio, 5 and 6 from, 7 and 8 to, 9
          // to 12 status. Adding a filter shifts every later index and the placeholder count of
          // 13.
          bindString(0, branchId)
          bindString(1, registerId)
          bindString(2, registerId)
          bindString(3, folio)
          bindString(4, folio)
          bindString(5, fromTs)
          bindString(6, fromTs)
          bindString(7, toTs)
          bindString(8, toTs)
          bindString(9, status)
          bindString(10, status)
          bindString(11, status)
          bindString(12, status)
        }

        override fun toString(): String = "Sale.sq:historyTotals"
      }

      private inner class SearchByFolioPrefixQuery<out T : Any>(
        public val value: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * The cap of 10 rows is written in the SQL, not bound, so callers cannot change it.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-552860665, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE folio LIKE '%' || ? || '%' AND status = 'COMPLETED'
        |ORDER BY created_at DESC
        |LIMIT 10
        """.trimMargin(), mapper, 1) {
          bindString(0, value)
        }

        override fun toString(): String = "Sale.sq:searchByFolioPrefix"
      }

      private inner class SelectByBranchAndDateRangeQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-732258878, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE branch_id = ?
        |  AND register_id = ?
        |  AND created_at >= ?
        |  AND created_at <= ?
        |ORDER BY created_at DESC
        """.trimMargin(), mapper, 4) {
          bindString(0, branch_id)
          bindString(1, register_id)
          // created_at is the lower bound and created_at_ the upper one; if the two are swapped,
          // the range is empty unless both are equal.
          bindString(2, created_at)
          bindString(3, created_at_)
        }

        override fun toString(): String = "Sale.sq:selectByBranchAndDateRange"
      }

      private inner class SelectByBranchAndRegisterQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        public val value: Long,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-2090874704, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE branch_id = ? AND register_id = ?
        |ORDER BY created_at DESC
        |LIMIT ?
        """.trimMargin(), mapper, 3) {
          bindString(0, branch_id)
          bindString(1, register_id)
          // value carries the limit argument of selectByBranchAndRegister into the single LIMIT
          // placeholder.
          bindLong(2, value)
        }

        override fun toString(): String = "Sale.sq:selectByBranchAndRegister"
      }

      private inner class SelectByCustomerQuery<out T : Any>(
        public val customer_id: String?,
        public val value: Long,
        public val value_: Long,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE customer_id ${ if (customer_id == null) "IS" else "=" } ? AND status = 'COMPLETED'
        |ORDER BY created_at DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 3) {
          // The bind order is customer_id, then value as the limit, then value_ as the offset,
          // matching the three ? in the order they appear in the text.
          bindString(0, customer_id)
          bindLong(1, value)
          bindLong(2, value_)
        }

        override fun toString(): String = "Sale.sq:selectByCustomer"
      }

      private inner class SelectByFolioForReturnQuery<out T : Any>(
        public val folio: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(211034392, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale WHERE folio = ? AND status = 'COMPLETED'
        """.trimMargin(), mapper, 1) {
          bindString(0, folio)
        }

        override fun toString(): String = "Sale.sq:selectByFolioForReturn"
      }

      private inner class SelectByFolioQuery<out T : Any>(
        public val folio: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(779178817, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale WHERE folio = ?
        """.trimMargin(), mapper, 1) {
          bindString(0, folio)
        }

        override fun toString(): String = "Sale.sq:selectByFolio"
      }

      private inner class SelectByIdQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(564307459, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale WHERE id = ?
        """.trimMargin(), mapper, 1) {
          bindString(0, id)
        }

        override fun toString(): String = "Sale.sq:selectById"
      }

      private inner class SelectByStatusQuery<out T : Any>(
        public val status: String,
        public val value: Long,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1238780710, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE status = ?
        |ORDER BY created_at DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
          bindString(0, status)
          bindLong(1, value)
        }

        override fun toString(): String = "Sale.sq:selectByStatus"
      }

      private inner class SelectForDayManifestQuery<out T : Any>(
        public val branchId: String,
        public val registerId: String,
        public val fromInstant: String,
        public val toInstant: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1900073389, """
        |SELECT id, total_cents, status FROM sale
        |WHERE branch_id = ? AND register_id = ?
        |  AND created_at >= ? AND created_at < ?
        |ORDER BY created_at ASC
        """.trimMargin(), mapper, 4) {
          bindString(0, branchId)
          bindString(1, registerId)
          bindString(2, fromInstant)
          bindString(3, toInstant)
        }

        override fun toString(): String = "Sale.sq:selectForDayManifest"
      }

      private inner class SelectHistoryPageQuery<out T : Any>(
        public val branchId: String,
        public val registerId: String?,
        public val folio: String?,
        public val fromTs: String?,
        public val toTs: String?,
        public val status: String?,
        public val limit: Long,
        public val offset: Long,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        /**
         * Like HistoryTotalsQuery, it also listens on sale_return, so a page refreshes when a new
         * return moves a sale from the COMPLETED filter to the RETURNED one.
         */
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", "sale_return", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", "sale_return", listener = listener)
        }

        /**
         * The WHERE text needs to stay identical to HistoryTotalsQuery's for the page rows and the
         * totals to agree. The IS or = choice for register and status is fixed when the object is
         * built; with a null argument, the leading ? IS NULL already turns that filter off.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
        |SELECT s.id, s.folio, s.tenant_id, s.branch_id, s.register_id, s.user_id, s.status, s.subtotal_cents, s.discount_cents, s.total_cents, s.change_cents, s.created_at, s.synced_at, s.voided_at, s.void_reason, s.voided_by_user_id, s.cash_close_id, s.customer_id FROM sale s
        |WHERE s.branch_id = ? AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
        |  AND (? IS NULL OR s.folio LIKE '%' || ? || '%')
        |  AND (? IS NULL OR s.created_at >= ?)
        |  AND (? IS NULL OR s.created_at < ?)
        |  AND (? IS NULL
        |       OR (? ${ if (status == null) "IS" else "=" } 'COMPLETED' AND s.status = 'COMPLETED'
        |           AND NOT EXISTS (SELECT 1 FROM sale_return r WHERE r.sale_id = s.id))
        |       OR (? ${ if (status == null) "IS" else "=" } 'VOIDED' AND s.status = 'VOIDED')
        |       OR (? ${ if (status == null) "IS" else "=" } 'RETURNED' AND EXISTS (SELECT 1 FROM sale_return r WHERE r.sale_id = s.id)))
        |ORDER BY s.created_at DESC
        |LIMIT ? OFFSET ?
        """.trimMargin(), mapper, 15) {
          bindString(0, branchId)
          bindString(1, registerId)
          bindString(2, registerId)
          bindString(3, folio)
          bindString(4, folio)
          bindString(5, fromTs)
          bindString(6, fromTs)
          bindString(7, toTs)
          bindString(8, toTs)
          bindString(9, status)
          bindString(10, status)
          bindString(11, status)
          bindString(12, status)
          // limit and offset come last, at indexes 13 and 14 after the 13 filter binds, and the
          // placeholder count 15 includes both.
          bindLong(13, limit)
          bindLong(14, offset)
        }

        override fun toString(): String = "Sale.sq:selectHistoryPage"
      }

      private inner class SelectProductAffinityQuery<out T : Any>(
        public val customer_id: String?,
        public val created_at: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          // Listens on sale_item and cached_product as well as sale, because item rows and product
          // details both feed the result.
          driver.addListener("sale_item", "cached_product", "sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale_item", "cached_product", "sale", listener = listener)
        }

        /**
         * GROUP BY si.product_id gives one row per product, and the product columns come from its
         * single cached_product row. COUNT(DISTINCT s.id) counts sales, and MAX(s.created_at) is
         * the latest qualifying sale containing that product.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(null, """
        |SELECT si.product_id AS product_id,
        |       p.name AS name,
        |       p.sku AS sku,
        |       p.base_unit AS base_unit,
        |       p.sells_by_weight AS sells_by_weight,
        |       COUNT(DISTINCT s.id) AS distinct_sales,
        |       MAX(s.created_at) AS last_purchase_at
        |FROM sale s
        |JOIN sale_item si ON si.sale_id = s.id
        |JOIN cached_product p ON p.id = si.product_id
        |WHERE s.customer_id ${ if (customer_id == null) "IS" else "=" } ? AND s.status = 'COMPLETED' AND s.created_at >= ?
        |GROUP BY si.product_id
        """.trimMargin(), mapper, 2) {
          bindString(0, customer_id)
          bindString(1, created_at)
        }

        override fun toString(): String = "Sale.sq:selectProductAffinity"
      }

      private inner class SelectUnclosedSaleIdsQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * Uses the same four conditions as the unclosed list, count and update, with no ORDER BY.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-864782053, """
        |SELECT id FROM sale
        |WHERE branch_id = ?
        |  AND register_id = ?
        |  AND cash_close_id IS NULL
        |  AND status = 'COMPLETED'
        """.trimMargin(), mapper, 2) {
          bindString(0, branch_id)
          bindString(1, register_id)
        }

        override fun toString(): String = "Sale.sq:selectUnclosedSaleIds"
      }

      private inner class SelectUnclosedSalesQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * Ascending order returns the oldest unclosed sale first, the reverse of the newest-first
         * lists in this class.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1283579978, """
        |SELECT sale.id, sale.folio, sale.tenant_id, sale.branch_id, sale.register_id, sale.user_id, sale.status, sale.subtotal_cents, sale.discount_cents, sale.total_cents, sale.change_cents, sale.created_at, sale.synced_at, sale.voided_at, sale.void_reason, sale.voided_by_user_id, sale.cash_close_id, sale.customer_id FROM sale
        |WHERE branch_id = ?
        |  AND register_id = ?
        |  AND cash_close_id IS NULL
        |  AND status = 'COMPLETED'
        |ORDER BY created_at ASC
        """.trimMargin(), mapper, 2) {
          bindString(0, branch_id)
          bindString(1, register_id)
        }

        override fun toString(): String = "Sale.sq:selectUnclosedSales"
      }

      private inner class SumTotalByBranchAndDateRangeQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
      ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
          driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
          driver.removeListener("sale", listener = listener)
        }

        /**
         * Both bounds are inclusive, so a sale stamped exactly at created_at_ is counted here, and
         * again by any range that starts at that instant. Only COMPLETED sales are summed.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(536943295, """
        |SELECT COALESCE(SUM(total_cents), 0) AS total
        |FROM sale
        |WHERE branch_id = ?
        |  AND register_id = ?
        |  AND created_at >= ?
        |  AND created_at <= ?
        |  AND status = 'COMPLETED'
        """.trimMargin(), mapper, 4) {
          bindString(0, branch_id)
          bindString(1, register_id)
          bindString(2, created_at)
          bindString(3, created_at_)
        }

        override fun toString(): String = "Sale.sq:sumTotalByBranchAndDateRange"
      }
    }
