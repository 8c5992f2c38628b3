/*
 * Wraps SQL on the payment table in typed calls. Reads return Query objects that run their SQL
 * only when executed, while writes run at once through the driver. Each read comes in a generic
 * form that takes a mapper over column values and a plain form that builds a row class. After
 * running, every write calls notifyQueries with "payment", which re-triggers listeners that reads
 * registered on that table. The two grouped sums also listen on "sale", so they react to writes
 * reported for either table. Mapper argument positions must match the SELECT column order in the
 * inner query classes.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Gets transaction handling from TransacterImpl over the given driver, and the inner query classes
 * reach that same driver.
 */
public class PaymentQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The mapper reads columns by position 0 to 4 in the SELECT order of SelectBySaleIdQuery, and
     * each !! means a NULL column would throw rather than reach the mapper.
     */
    public fun <T : Any> selectBySaleId(sale_id: String, mapper: (
        id: String,
        sale_id: String,
        method: String,
        amount_cents: Long,
        created_at: String,
    ) -> T): Query<T> = SelectBySaleIdQuery(sale_id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getLong(3)!!,
            cursor.getString(4)!!
        )
    }

    /**
     * The lambda parameter is named sale_id_ so it does not shadow the outer sale_id argument.
     */
    public fun selectBySaleId(sale_id: String): Query<Payment> = selectBySaleId(sale_id) { id,
            sale_id_, method, amount_cents, created_at ->
      Payment(
        id,
        sale_id_,
        method,
        amount_cents,
        created_at
      )
    }

    /**
     * COALESCE in the SQL turns an empty SUM into 0, so a sale with no payments yields 0 instead
     * of NULL. For example, payments of 500 and 250 give 750.
     */
    public fun sumBySaleId(sale_id: String): Query<Long> = SumBySaleIdQuery(sale_id) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * created_at and created_at_ are the inclusive lower and upper bounds on the sale's
     * created_at, compared as strings, and the result has one row per payment method.
     */
    public fun <T : Any> sumByMethodAndDateRange(
        branch_id: String,
        register_id: String,
        created_at: String,
        created_at_: String,
        mapper: (method: String, total_cents: Long) -> T,
    ): Query<T> = SumByMethodAndDateRangeQuery(branch_id, register_id, created_at, created_at_)
            { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

    public fun sumByMethodAndDateRange(
        branch_id: String,
        register_id: String,
        created_at: String,
        created_at_: String,
    ): Query<SumByMethodAndDateRange> = sumByMethodAndDateRange(branch_id, register_id, created_at,
        created_at_) { method, total_cents ->
      SumByMethodAndDateRange(
        method,
        total_cents
      )
    }

    /**
     * Sums, per method, the payments of COMPLETED sales for this branch and register whose
     * cash_close_id is still NULL.
     */
    public fun <T : Any> sumByMethodForUnclosedSales(
        branch_id: String,
        register_id: String,
        mapper: (method: String, total_cents: Long) -> T,
    ): Query<T> = SumByMethodForUnclosedSalesQuery(branch_id, register_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

    public fun sumByMethodForUnclosedSales(branch_id: String, register_id: String):
            Query<SumByMethodForUnclosedSales> = sumByMethodForUnclosedSales(branch_id, register_id)
    { method, total_cents ->
      SumByMethodForUnclosedSales(
        method,
        total_cents
      )
    }

    public fun insert(
        id: String,
        sale_id: String,
        method: String,
        amount_cents: Long,
        created_at: String,
    ): QueryResult<Long> = driver.execute(364360589,
        """
    |INSERT INTO payment(id, sale_id, method, amount_cents, created_at)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          // Binding indexes 0 to 4 follow the column order listed in the INSERT statement.
          bindString(0, id)
          bindString(1, sale_id)
          bindString(2, method)
          bindLong(3, amount_cents)
          bindString(4, created_at)
        }.also {
          // This runs only after execute returns, so re-run queries see the new row.
          notifyQueries(364360589) { emit ->
            emit("payment")
          }
        }

    /**
     * INSERT OR IGNORE skips a row that violates a table constraint instead of failing, and
     * listeners are still notified in that case.
     */
    public fun insertFromServerIfAbsent(
        id: String,
        sale_id: String,
        method: String,
        amount_cents: Long,
        created_at: String,
    ): QueryResult<Long> = driver.execute(-848876592,
        """
    |INSERT OR IGNORE INTO payment(id, sale_id, method, amount_cents, created_at)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, sale_id)
          bindString(2, method)
          bindLong(3, amount_cents)
          bindString(4, created_at)
        }.also {
          notifyQueries(-848876592) { emit ->
            emit("payment")
          }
        }

    /**
     * Deletes every payment of the sale and notifies listeners even when no row matched.
     */
    public fun deleteBySaleId(sale_id: String): QueryResult<Long> = driver.execute(-2066359656,
        "DELETE FROM payment WHERE sale_id = ?", 1) {
          bindString(0, sale_id)
        }.also {
          notifyQueries(-2066359656) { emit ->
            emit("payment")
          }
        }

    /**
     * There is no placeholder, so the parameter count is 0 and no binder block is passed.
     */
    public fun deleteAll(): QueryResult<Long> = driver.execute(1309771426, "DELETE FROM payment",
            0).also {
      notifyQueries(1309771426) { emit ->
        emit("payment")
      }
    }

    /**
     * Holds the bound sale_id and runs its SQL anew on each execute; it listens only on payment,
     * so any payment write re-triggers it.
     */
    private inner class SelectBySaleIdQuery<out T : Any>(
        public val sale_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("payment", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("payment", listener = listener)
        }

        /**
         * The parameter count of 1 matches the single ? placeholder bound below.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(938911977,
                """SELECT payment.id, payment.sale_id, payment.method, payment.amount_cents, payment.created_at FROM payment WHERE sale_id = ?""",
                mapper, 1) {
      bindString(0, sale_id)
    }

        override fun toString(): String = "Payment.sq:selectBySaleId"
    }

    /**
     * The aggregate without GROUP BY always returns exactly one row.
     */
    private inner class SumBySaleIdQuery<out T : Any>(
        public val sale_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("payment", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("payment", listener = listener)
        }

        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1506675216,
                """SELECT COALESCE(SUM(amount_cents), 0) AS total FROM payment WHERE sale_id = ?""",
                mapper, 1) {
      bindString(0, sale_id)
    }

        override fun toString(): String = "Payment.sq:sumBySaleId"
    }

    /**
     * Listens on sale as well as payment because its filter reads the sale table.
     */
    private inner class SumByMethodAndDateRangeQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("payment", "sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("payment", "sale", listener = listener)
        }

        /**
         * Only sales with status COMPLETED count. GROUP BY means a range with no matches returns
         * no rows, not a zero row. For example, CASH 1000, CARD 500 and CASH 200 give CASH 1200
         * and CARD 500.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(645253863,
                """
        |SELECT method, COALESCE(SUM(amount_cents), 0) AS total
        |FROM payment
        |WHERE sale_id IN (
        |    SELECT id FROM sale
        |    WHERE branch_id = ? AND register_id = ?
        |      AND created_at >= ? AND created_at <= ?
        |      AND status = 'COMPLETED'
        |)
        |GROUP BY method
        """.trimMargin(), mapper, 4) {
      // Binding order follows the ? order: branch, register, lower bound, upper bound.
      bindString(0, branch_id)
      bindString(1, register_id)
      bindString(2, created_at)
      bindString(3, created_at_)
    }

        override fun toString(): String = "Payment.sq:sumByMethodAndDateRange"
    }

    private inner class SumByMethodForUnclosedSalesQuery<out T : Any>(
        public val branch_id: String,
        public val register_id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("payment", "sale", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("payment", "sale", listener = listener)
        }

        /**
         * The inner join leaves out any payment whose sale_id has no sale row, and the NULL
         * cash_close_id test keeps only sales not yet tied to a cash close.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(1747452365,
                """
        |SELECT p.method, COALESCE(SUM(p.amount_cents), 0) AS total_cents
        |FROM payment p
        |INNER JOIN sale s ON s.id = p.sale_id
        |WHERE s.branch_id = ?
        |  AND s.register_id = ?
        |  AND s.cash_close_id IS NULL
        |  AND s.status = 'COMPLETED'
        |GROUP BY p.method
        """.trimMargin(), mapper, 2) {
      // Indexes 0 and 1 match the branch and register placeholders in that order.
      bindString(0, branch_id)
      bindString(1, register_id)
    }

        override fun toString(): String = "Payment.sq:sumByMethodForUnclosedSales"
    }
}
