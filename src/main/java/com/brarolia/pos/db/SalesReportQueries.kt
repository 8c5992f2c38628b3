/*
 * Reads sales, refund and payment figures for reports from the local database, each as a reactive
 * SQLDelight Query. Every report except the single-column ones has a generic form and a plain
 * form. The generic form turns cursor columns, by position, into arguments of a caller-given
 * mapper. The plain form passes a mapper that builds the matching row class. The generic form
 * creates a private inner query class that keeps the filter values, builds its SQL on each
 * execute, binds the values and registers listeners on the tables it reads, so observers re-run
 * when those tables change. Optional filters share one pattern: a null value switches the
 * condition off, and a non-null value must match exactly.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Holds only the driver handed to TransacterImpl; every query, public or inner, reaches it through
 * the inherited driver, so all share one connection and one listener registry.
 */
public class SalesReportQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Column 0 is the summed net line amount and column 1 the distinct sale count. The SQL wraps
     * the sum in COALESCE and COUNT never yields NULL, so both non-null assertions hold even when
     * nothing matches, giving 0 and 0.
     */
    public fun <T : Any> salesTotals(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
        mapper: (total_cents: Long, sales_count: Long) -> T,
    ): Query<T> = SalesTotalsQuery(dateFrom, dateTo, registerId, userId, categoryId) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1)!!
        )
    }

    /**
     * Runs the same query with a mapper that only builds SalesTotals; the filters pass through
     * unchanged, so null still means no filter.
     */
    public fun salesTotals(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
    ): Query<SalesTotals> = salesTotals(dateFrom, dateTo, registerId, userId, categoryId) { total_cents,
        sales_count ->
    SalesTotals(
      total_cents,
      sales_count
    )
  }

    /**
     * Single-row query whose value is the refunded cents in the range, read from sale_return
     * alone. It has no category filter and checks no sale status; COALESCE turns an empty match
     * into 0.
     */
    public fun salesRefundsTotal(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
    ): Query<Long> = SalesRefundsTotalQuery(dateFrom, dateTo, registerId, userId) { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * Columns map by position. product_id and category_name are asserted non-null, because
     * category_name falls back to an empty string in SQL, while name, sku and the three aggregates
     * pass through as nullable. limit and offset page the rows, which are ordered by net total.
     */
    public fun <T : Any> salesByProduct(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
        limit: Long,
        offset: Long,
        mapper: (
            product_id: String,
            product_name: String?,
            sku: String?,
            category_name: String,
            units_sold: Double?,
            total_cents: Long?,
            avg_price_cents: Long?,
        ) -> T,
    ): Query<T> = SalesByProductQuery(dateFrom, dateTo, registerId, userId, categoryId, limit, offset) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3)!!,
            cursor.getDouble(4),
            cursor.getLong(5),
            cursor.getLong(6)
        )
    }

    /**
     * Builds SalesByProduct rows; with limit 10 and offset 20 the caller gets the 21st to 30th
     * products by net total.
     */
    public fun salesByProduct(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
        limit: Long,
        offset: Long,
    ): Query<SalesByProduct> = salesByProduct(dateFrom, dateTo, registerId, userId, categoryId, limit, offset) {
            // Parameter order must match the column order read in the generic form, since the
            // mapping is purely positional.
            product_id, product_name, sku, category_name, units_sold, total_cents, avg_price_cents ->
    SalesByProduct(
      product_id,
      product_name,
      sku,
      category_name,
      units_sold,
      total_cents,
      avg_price_cents
    )
  }

    /**
     * user_name is asserted non-null because the SQL falls back to the user id when no cached_user
     * row matches, and total_cents is COALESCEd to 0.
     */
    public fun <T : Any> salesByUser(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
        mapper: (
            user_id: String,
            user_name: String,
            sales_count: Long,
            total_cents: Long,
        ) -> T,
    ): Query<T> = SalesByUserQuery(dateFrom, dateTo, registerId, userId, categoryId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!
        )
    }

    /**
     * Builds one SalesByUser row per seller, highest net total first.
     */
    public fun salesByUser(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
    ): Query<SalesByUser> = salesByUser(dateFrom, dateTo, registerId, userId, categoryId) { user_id, user_name,
        sales_count, total_cents ->
    SalesByUser(
      user_id,
      user_name,
      sales_count,
      total_cents
    )
  }

    /**
     * Here userId is required and is not a filter switch: the SQL always compares s.user_id = ?.
     * The query yields at most one row, the name of the product with the most base units sold; no
     * matching sale yields no row.
     */
    public fun topProductForUser(
        userId: String,
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        categoryId: String?,
    ): Query<String> = TopProductForUserQuery(userId, dateFrom, dateTo, registerId, categoryId) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * category_id and category_name are never NULL in the SQL thanks to COALESCE fallbacks, while
     * units_sold and total_cents stay nullable in the mapper.
     */
    public fun <T : Any> salesByCategory(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
        mapper: (
            category_id: String,
            category_name: String,
            product_count: Long,
            units_sold: Double?,
            total_cents: Long?,
        ) -> T,
    ): Query<T> = SalesByCategoryQuery(dateFrom, dateTo, registerId, userId, categoryId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getDouble(3),
            cursor.getLong(4)
        )
    }

    /**
     * Builds one SalesByCategory row per category, highest net total first.
     */
    public fun salesByCategory(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        categoryId: String?,
    ): Query<SalesByCategory> = salesByCategory(dateFrom, dateTo, registerId, userId, categoryId) { category_id,
        category_name, product_count, units_sold, total_cents ->
    SalesByCategory(
      category_id,
      category_name,
      product_count,
      units_sold,
      total_cents
    )
  }

    /**
     * Only the user filter applies; register and category take no parameter here, and the figures
     * come from sale headers rather than items.
     */
    public fun <T : Any> salesByRegister(
        dateFrom: String,
        dateTo: String,
        userId: String?,
        mapper: (
            register_id: String,
            branch_id: String,
            sales_count: Long,
            total_cents: Long,
        ) -> T,
    ): Query<T> = SalesByRegisterQuery(dateFrom, dateTo, userId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!,
            cursor.getLong(3)!!
        )
    }

    /**
     * Builds one SalesByRegister row per register and branch pair.
     */
    public fun salesByRegister(
        dateFrom: String,
        dateTo: String,
        userId: String?,
    ): Query<SalesByRegister> = salesByRegister(dateFrom, dateTo, userId) { register_id, branch_id, sales_count,
        total_cents ->
    SalesByRegister(
      register_id,
      branch_id,
      sales_count,
      total_cents
    )
  }

    /**
     * Yields one row per register and payment method pair. The rows come in whatever order the
     * database returns, since the SQL has no ORDER BY.
     */
    public fun <T : Any> paymentTotalsByRegister(
        dateFrom: String,
        dateTo: String,
        userId: String?,
        mapper: (register_id: String, method: String, total_cents: Long) -> T,
    ): Query<T> = PaymentTotalsByRegisterQuery(dateFrom, dateTo, userId) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * Builds PaymentTotalsByRegister rows from the positional columns.
     */
    public fun paymentTotalsByRegister(
        dateFrom: String,
        dateTo: String,
        userId: String?,
    ): Query<PaymentTotalsByRegister> = paymentTotalsByRegister(dateFrom, dateTo, userId) { register_id, method,
        total_cents ->
    PaymentTotalsByRegister(
      register_id,
      method,
      total_cents
    )
  }

    /**
     * Totals payments per method across all registers and users in the range; unlike the other
     * reports it takes no optional filter.
     */
    public fun <T : Any> paymentTotalsByMethodInRange(
        dateFrom: String,
        dateTo: String,
        mapper: (method: String, total_cents: Long) -> T,
    ): Query<T> = PaymentTotalsByMethodInRangeQuery(dateFrom, dateTo) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!
        )
    }

    /**
     * Builds one PaymentTotalsByMethodInRange row per payment method.
     */
    public fun paymentTotalsByMethodInRange(dateFrom: String, dateTo: String):
            Query<PaymentTotalsByMethodInRange> = paymentTotalsByMethodInRange(dateFrom, dateTo) { method,
        total_cents ->
    PaymentTotalsByMethodInRange(
      method,
      total_cents
    )
  }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent days in chronological order.
     */
    public fun <T : Any> salesTrendDaily(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
        mapper: (period: String, sales_count: Long, total_cents: Long) -> T,
    ): Query<T> = SalesTrendDailyQuery(dateFrom, dateTo, registerId, userId, limit) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent days in chronological order.
     */
    public fun salesTrendDaily(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
    ): Query<SalesTrendDaily> = salesTrendDaily(dateFrom, dateTo, registerId, userId, limit) { period,
        sales_count, total_cents ->
    SalesTrendDaily(
      period,
      sales_count,
      total_cents
    )
  }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent weeks in chronological order.
     */
    public fun <T : Any> salesTrendWeekly(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
        mapper: (period: String, sales_count: Long, total_cents: Long) -> T,
    ): Query<T> = SalesTrendWeeklyQuery(dateFrom, dateTo, registerId, userId, limit) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent weeks in chronological order.
     */
    public fun salesTrendWeekly(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
    ): Query<SalesTrendWeekly> = salesTrendWeekly(dateFrom, dateTo, registerId, userId, limit) { period,
        sales_count, total_cents ->
    SalesTrendWeekly(
      period,
      sales_count,
      total_cents
    )
  }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent months in chronological order.
     */
    public fun <T : Any> salesTrendMonthly(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
        mapper: (period: String, sales_count: Long, total_cents: Long) -> T,
    ): Query<T> = SalesTrendMonthlyQuery(dateFrom, dateTo, registerId, userId, limit) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getLong(1)!!,
            cursor.getLong(2)!!
        )
    }

    /**
     * Uses a subquery so the final ORDER BY ASC returns the N most-recent months in chronological order.
     */
    public fun salesTrendMonthly(
        dateFrom: String,
        dateTo: String,
        registerId: String?,
        userId: String?,
        limit: Long,
    ): Query<SalesTrendMonthly> = salesTrendMonthly(dateFrom, dateTo, registerId, userId, limit) { period,
        sales_count, total_cents ->
    SalesTrendMonthly(
      period,
      sales_count,
      total_cents
    )
  }

    /**
     * Lists each register id found in sale, whatever the sale status or date, de-duplicated and
     * sorted. The SQL text is fixed, so a constant identifier is passed, and the query is tied to
     * the sale table for change notification.
     */
    public fun distinctRegisters(): Query<String> = Query(-1737792986, arrayOf("sale"), driver, "SalesReport.sq",
        "distinctRegisters", "SELECT DISTINCT register_id FROM sale ORDER BY register_id") { cursor ->
    cursor.getString(0)!!
  }

    /**
     * Only rows with is_active = 1 are returned, ordered by name, and both columns are asserted
     * non-null.
     */
    public fun <T : Any> activeUsers(mapper: (id: String, name: String) -> T): Query<T> = Query(1269159860, arrayOf("cached_user"), driver, "SalesReport.sq", "activeUsers", "SELECT id, name FROM cached_user WHERE is_active = 1 ORDER BY name") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

    /**
     * Builds ActiveUsers rows from the id and name columns.
     */
    public fun activeUsers(): Query<ActiveUsers> = activeUsers { id, name ->
    ActiveUsers(
      id,
      name
    )
  }

    /**
     * Keeps the filter values as properties so that execute can choose IS or = for each one and
     * bind the values again on every run.
     */
    private inner class SalesTotalsQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val categoryId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens to every table the SQL reads, including the category mapping used by the
         * category filter, so a write to any of them notifies this query's listeners.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale_item", "sale", "cached_product_category", listener = listener)
        }

        /**
         * Must name the same tables as addListener, or a listener would stay registered on some of
         * them.
         */
        override fun removeListener(listener: Listener) {
            driver.removeListener("sale_item", "sale", "cached_product_category", listener = listener)
        }

        /**
         * The SQL text depends on which filters are null, so the identifier is null and no
         * prepared statement is reused across texts. Each optional filter reads "? IS NULL OR
         * column op ?". With registerId null the text uses IS and the first placeholder, bound to
         * NULL, makes the condition true. With registerId "R1" it becomes 'R1' IS NULL OR
         * s.register_id = 'R1'. COUNT(DISTINCT s.id) is needed because the join repeats a sale
         * once per item, so a sale with 3 items still counts once.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS total_cents,
    |       COUNT(DISTINCT s.id) AS sales_count
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS"
            else "=" } ?))
    """.trimMargin(), mapper, 8) {
            // Placeholders are positional and follow the SQL text: the two inclusive range bounds,
            // then each optional filter twice. The first copy feeds the IS NULL test and the
            // second the comparison, which gives the 8 placeholders passed above.
            bindString(0, dateFrom)
            bindString(1, dateTo)
            // The same value is bound twice; dropping either binding would shift every later
            // placeholder.
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            // With a category set, only items whose product maps to it are summed. The sale count
            // then covers sales that hold at least one such item.
            bindString(6, categoryId)
            bindString(7, categoryId)
        }

        override fun toString(): String = "SalesReport.sq:salesTotals"
    }

    /**
     * Filters sale_return directly, so it carries no category value.
     */
    private inner class SalesRefundsTotalQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Only sale_return is read, so writes to sale do not notify this query.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale_return", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale_return", listener = listener)
        }

        /**
         * Both bounds are inclusive, so a row whose created_at equals dateTo is counted. The
         * bounds are compared with created_at as stored, so callers must pass them in the same
         * representation.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT COALESCE(SUM(refund_amount_cents), 0) AS refund_cents
    |FROM sale_return
    |WHERE created_at >= ? AND created_at <= ?
    |  AND (? IS NULL OR register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR user_id ${ if (userId == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 6) {
            // Six placeholders: the two bounds, then the register and user values each bound
            // twice.
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
        }

        override fun toString(): String = "SalesReport.sq:salesRefundsTotal"
    }

    /**
     * Carries limit and offset beside the filters; they are bound last because LIMIT and OFFSET
     * end the SQL.
     */
    private inner class SalesByProductQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val categoryId: String?,
        public val limit: Long,
        public val offset: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Also listens to cached_category, because the category name is read from it.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale_item", "cached_category", "cached_product_category", "sale",
                    listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale_item", "cached_category", "cached_product_category", "sale",
                    listener = listener)
        }

        /**
         * Rows are grouped per product id, and MAX picks one name and one sku when that product's
         * items carry different values. The category name comes from the first mapping row found,
         * or is empty when the product has none. avg_price_cents is the plain mean of unit prices
         * over item rows, not weighted by quantity, and CAST truncates it: 100 and 151 average
         * 125.5, which becomes 125.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT si.product_id AS product_id,
    |       MAX(si.product_name) AS product_name,
    |       MAX(si.sku) AS sku,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = si.product_id LIMIT 1), '') AS category_name,
    |       SUM(si.quantity_in_base) AS units_sold,
    |       SUM(si.line_total_cents - si.line_discount_cents) AS total_cents,
    |       CAST(AVG(si.unit_price_cents) AS INTEGER) AS avg_price_cents
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS"
            else "=" } ?))
    |GROUP BY si.product_id
    |ORDER BY total_cents DESC
    |LIMIT ? OFFSET ?
    """.trimMargin(), mapper, 10) {
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            bindString(6, categoryId)
            bindString(7, categoryId)
            // LIMIT and OFFSET are bound as integers at the last two positions; offset 0 starts at
            // the product with the highest net total.
            bindLong(8, limit)
            bindLong(9, offset)
        }

        override fun toString(): String = "SalesReport.sq:salesByProduct"
    }

    /**
     * Uses the same filters as SalesTotalsQuery but groups the result per user.
     */
    private inner class SalesByUserQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val categoryId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * cached_user is included because the user name is looked up there.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale", "cached_user", "sale_item", "cached_product_category", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", "cached_user", "sale_item", "cached_product_category", listener =
                    listener)
        }

        /**
         * The name lookup falls back to the raw user id, so a user missing from cached_user still
         * gets a non-null name. With a category set, both the sale count and the total reflect
         * only sales that hold such items and only those items' amounts.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT s.user_id AS user_id,
    |       COALESCE((SELECT u.name FROM cached_user u WHERE u.id = s.user_id), s.user_id) AS user_name,
    |       COUNT(DISTINCT s.id) AS sales_count,
    |       COALESCE(SUM(si.line_total_cents - si.line_discount_cents), 0) AS total_cents
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS"
            else "=" } ?))
    |GROUP BY s.user_id
    |ORDER BY total_cents DESC
    """.trimMargin(), mapper, 8) {
            // Uses the same eight-placeholder order as salesTotals.
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            bindString(6, categoryId)
            bindString(7, categoryId)
        }

        override fun toString(): String = "SalesReport.sq:salesByUser"
    }

    /**
     * userId comes first here and in the bindings because its placeholder is the first one in the
     * SQL.
     */
    private inner class TopProductForUserQuery<out T : Any>(
        public val userId: String,
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val categoryId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("sale_item", "sale", "cached_product_category", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale_item", "sale", "cached_product_category", listener = listener)
        }

        /**
         * Ranks products by summed quantity_in_base, not by revenue. Grouping by both product id
         * and name means a product sold under two names forms two groups ranked separately, and
         * LIMIT 1 keeps only the top group.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT si.product_name AS product_name
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED' AND s.user_id = ?
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS"
            else "=" } ?))
    |GROUP BY si.product_id, si.product_name
    |ORDER BY SUM(si.quantity_in_base) DESC
    |LIMIT 1
    """.trimMargin(), mapper, 7) {
            // Seven placeholders: the required user, the two bounds, then register and category
            // twice each, with no optional user pair.
            bindString(0, userId)
            bindString(1, dateFrom)
            bindString(2, dateTo)
            bindString(3, registerId)
            bindString(4, registerId)
            bindString(5, categoryId)
            bindString(6, categoryId)
        }

        override fun toString(): String = "SalesReport.sq:topProductForUser"
    }

    /**
     * Same filters as the other item-based reports, grouped by category.
     */
    private inner class SalesByCategoryQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val categoryId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Listens to the four tables the SQL reads: items, sales and both category tables.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("cached_product_category", "sale_item", "cached_category", "sale", listener =
                    listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("cached_product_category", "sale_item", "cached_category", "sale", listener =
                    listener)
        }

        /**
         * Each item is assigned to a single category, the first mapping row found by the LIMIT 1
         * subquery, so a product mapped to several categories counts under that one only. Products
         * with no mapping get category_id '' and share one group named 'Sin categoría'.
         * product_count counts distinct products, so 3 item rows of 2 products give 2.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT COALESCE((SELECT pc.category_id FROM cached_product_category pc
    |           WHERE pc.product_id = si.product_id LIMIT 1), '') AS category_id,
    |       COALESCE((SELECT c.name FROM cached_product_category pc
    |           JOIN cached_category c ON c.id = pc.category_id
    |           WHERE pc.product_id = si.product_id LIMIT 1), 'Sin categoría') AS category_name,
    |       COUNT(DISTINCT si.product_id) AS product_count,
    |       SUM(si.quantity_in_base) AS units_sold,
    |       SUM(si.line_total_cents - si.line_discount_cents) AS total_cents
    |FROM sale_item si
    |INNER JOIN sale s ON s.id = si.sale_id
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  AND (? IS NULL OR si.product_id IN (
    |        SELECT product_id FROM cached_product_category WHERE category_id ${ if (categoryId == null) "IS"
            else "=" } ?))
    |GROUP BY category_id
    |ORDER BY total_cents DESC
    """.trimMargin(), mapper, 8) {
            // Same eight-placeholder order as salesTotals; the category pair drives the IN
            // subquery.
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            bindString(6, categoryId)
            bindString(7, categoryId)
        }

        override fun toString(): String = "SalesReport.sq:salesByCategory"
    }

    /**
     * Reads only sale, so it listens to that table alone.
     */
    private inner class SalesByRegisterQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val userId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * A write to sale, including a status change, re-runs this query.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", listener = listener)
        }

        /**
         * Counts and sums sale headers: COUNT(*) is one per sale, and the total reads the sale's
         * own total_cents rather than summing item lines as the item-based reports do. A register
         * seen with two branch ids yields two rows.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT s.register_id AS register_id, s.branch_id AS branch_id,
    |       COUNT(*) AS sales_count, COALESCE(SUM(s.total_cents), 0) AS total_cents
    |FROM sale s
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |GROUP BY s.register_id, s.branch_id
    |ORDER BY total_cents DESC
    """.trimMargin(), mapper, 4) {
            // Four placeholders: the two bounds and the user filter twice.
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, userId)
            bindString(3, userId)
        }

        override fun toString(): String = "SalesReport.sq:salesByRegister"
    }

    /**
     * Payment totals split per register and method, filtered through the owning sale.
     */
    private inner class PaymentTotalsByRegisterQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val userId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Both payment and sale are read, so a write to either notifies listeners.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale", "payment", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", "payment", listener = listener)
        }

        /**
         * Only payments of COMPLETED sales count, and the date range and user filter apply to the
         * sale, not to the payment row. COALESCE turns a group whose amounts are all NULL into 0.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT s.register_id AS register_id, p.method AS method, COALESCE(SUM(p.amount_cents), 0) AS total_cents
    |FROM payment p
    |INNER JOIN sale s ON s.id = p.sale_id
    |WHERE s.status = 'COMPLETED'
    |  AND s.created_at >= ? AND s.created_at <= ?
    |  AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |GROUP BY s.register_id, p.method
    """.trimMargin(), mapper, 4) {
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, userId)
            bindString(3, userId)
        }

        override fun toString(): String = "SalesReport.sq:paymentTotalsByRegister"
    }

    /**
     * Payment totals per method with no optional filter.
     */
    private inner class PaymentTotalsByMethodInRangeQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("payment", "sale", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("payment", "sale", listener = listener)
        }

        /**
         * This is the only inner query with fixed SQL text, so it passes a non-null identifier to
         * executeQuery, while the others, whose text varies with null filters, pass null.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1124286713,
                """
            |SELECT p.method AS method, COALESCE(SUM(p.amount_cents), 0) AS total_cents
            |FROM payment p
            |INNER JOIN sale s ON s.id = p.sale_id
            |WHERE s.status = 'COMPLETED'
            |  AND s.created_at >= ? AND s.created_at <= ?
            |GROUP BY p.method
            """.trimMargin(), mapper, 2) {
            // Only the two range bounds are bound, matching the count of 2 passed above.
            bindString(0, dateFrom)
            bindString(1, dateTo)
        }

        override fun toString(): String = "SalesReport.sq:paymentTotalsByMethodInRange"
    }

    /**
     * Daily trend query; the filters match the other header-based reports, plus a cap on the
     * number of periods.
     */
    private inner class SalesTrendDailyQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * The trend queries read only sale, so only writes to sale notify them.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", listener = listener)
        }

        /**
         * The period is the local calendar day of created_at. With limit 7 and sales on 10
         * distinct days, the 3 oldest days are dropped; days without sales give no row, so fewer
         * than 7 rows can come back. The range compares the unshifted created_at while the period
         * uses the 'localtime' shift, so a sale's day label can differ from the date part of its
         * stored value.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT period, sales_count, total_cents FROM (
    |  SELECT date(s.created_at, 'localtime') AS period, COUNT(*) AS sales_count, COALESCE(SUM(s.total_cents), 0) AS total_cents
    |  FROM sale s
    |  WHERE s.status = 'COMPLETED'
    |    AND s.created_at >= ? AND s.created_at <= ?
    |    AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |    AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  GROUP BY period ORDER BY period DESC LIMIT ?
    |) ORDER BY period ASC
    """.trimMargin(), mapper, 7) {
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            // limit is bound last and sits inside the subquery, so it caps the number of periods,
            // not the number of sales.
            bindLong(6, limit)
        }

        override fun toString(): String = "SalesReport.sq:salesTrendDaily"
    }

    /**
     * Weekly trend query; same bindings as the daily one, with a different period label.
     */
    private inner class SalesTrendWeeklyQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", listener = listener)
        }

        /**
         * strftime labels each period as the four-digit year, a literal S and a two-digit week
         * number counted from Monday, and days before the year's first Monday fall in week 00.
         * Zero padding keeps text order equal to time order for the DESC then ASC sort. A week
         * that crosses the new year yields two rows, one under each year's label.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT period, sales_count, total_cents FROM (
    |  SELECT strftime('%Y-S%W', s.created_at, 'localtime') AS period, COUNT(*) AS sales_count, COALESCE(SUM(s.total_cents), 0) AS total_cents
    |  FROM sale s
    |  WHERE s.status = 'COMPLETED'
    |    AND s.created_at >= ? AND s.created_at <= ?
    |    AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |    AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  GROUP BY period ORDER BY period DESC LIMIT ?
    |) ORDER BY period ASC
    """.trimMargin(), mapper, 7) {
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            // The limit counts week labels, so a week split across two years uses up two of them.
            bindLong(6, limit)
        }

        override fun toString(): String = "SalesReport.sq:salesTrendWeekly"
    }

    /**
     * Monthly trend query; same bindings as the daily one, with a different period label.
     */
    private inner class SalesTrendMonthlyQuery<out T : Any>(
        public val dateFrom: String,
        public val dateTo: String,
        public val registerId: String?,
        public val userId: String?,
        public val limit: Long,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("sale", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("sale", listener = listener)
        }

        /**
         * Period labels are the year and a two-digit month, so text order is calendar order. With
         * limit 12 the rows are the newest 12 months that had sales, oldest first.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
                """
    |SELECT period, sales_count, total_cents FROM (
    |  SELECT strftime('%Y-%m', s.created_at, 'localtime') AS period, COUNT(*) AS sales_count, COALESCE(SUM(s.total_cents), 0) AS total_cents
    |  FROM sale s
    |  WHERE s.status = 'COMPLETED'
    |    AND s.created_at >= ? AND s.created_at <= ?
    |    AND (? IS NULL OR s.register_id ${ if (registerId == null) "IS" else "=" } ?)
    |    AND (? IS NULL OR s.user_id ${ if (userId == null) "IS" else "=" } ?)
    |  GROUP BY period ORDER BY period DESC LIMIT ?
    |) ORDER BY period ASC
    """.trimMargin(), mapper, 7) {
            bindString(0, dateFrom)
            bindString(1, dateTo)
            bindString(2, registerId)
            bindString(3, registerId)
            bindString(4, userId)
            bindString(5, userId)
            // The limit is bound last, inside the subquery, so it caps the number of months
            // returned.
            bindLong(6, limit)
        }

        override fun toString(): String = "SalesReport.sq:salesTrendMonthly"
    }
}
