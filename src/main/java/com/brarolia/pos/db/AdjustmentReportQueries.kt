/*
 * Reads inventory movement data for an adjustment report through SQLDelight. Two range queries
 * return full movement rows joined with cached user names. A third sums lot consumption cost per
 * outbound adjustment, and a fourth lists the users behind adjustment movements. Each query comes
 * in two forms: a generic one that hands positional cursor columns to a mapper lambda, and a short
 * form that builds the matching row class. The range queries are private inner Query subclasses
 * that bind two created_at strings as a half-open window and watch the tables they read, so
 * observers re-run when those tables change.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver passed in serves TransacterImpl for transactions and also every query below, both for
 * execution and for listener registration.
 */
class AdjustmentReportQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Returns ADJUSTMENT_IN and ADJUSTMENT_OUT movements with createdAt <= created_at <
     * createdAt_, newest first. A row stamped exactly createdAt is included and one stamped
     * exactly createdAt_ is not. Columns reach the mapper by position 0 to 23, in the SELECT's
     * order. A NULL in any column read with !! throws while mapping. user_name (23) is nullable
     * because the LEFT JOIN yields NULL when no cached_user matches.
     */
    public fun <T : Any> selectAdjustments(
        createdAt: String,
        createdAt_: String,
        mapper: (
            id: String,
            folio: String,
            tenantId: String,
            branchId: String,
            productId: String,
            productName: String,
            sku: String?,
            movementType: String,
            direction: String,
            quantity: Double,
            unit: String,
            quantityBase: Double,
            baseUnit: String,
            stockBefore: Double,
            stockAfter: Double,
            costPerUnitCents: Long?,
            reference: String?,
            notes: String?,
            saleId: String?,
            saleItemId: String?,
            userId: String,
            createdAt: String,
            syncedAt: String?,
            userName: String?,
        ) -> T,
    ): Query<T> = SelectAdjustmentsQuery(createdAt, createdAt_) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getString(6),
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getDouble(9)!!,
            cursor.getString(10)!!,
            cursor.getDouble(11)!!,
            cursor.getString(12)!!,
            cursor.getDouble(13)!!,
            cursor.getDouble(14)!!,
            cursor.getLong(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getString(18),
            cursor.getString(19),
            cursor.getString(20)!!,
            cursor.getString(21)!!,
            cursor.getString(22),
            cursor.getString(23),
        )
    }

    /**
     * Passes the SelectAdjustments constructor as the mapper; nothing runs until the returned
     * Query is executed.
     */
    public fun selectAdjustments(createdAt: String, createdAt_: String):
            Query<SelectAdjustments> = selectAdjustments(createdAt, createdAt_, ::SelectAdjustments)

    /**
     * Returns PURCHASE movements in the same half-open window whose reference is NULL or matches
     * no purchase folio. The result is purchase-type stock entries not backed by a recorded
     * purchase. The column order and nullability match selectAdjustments, so the two mappers have
     * the same shape.
     */
    public fun <T : Any> selectManualEntries(
        createdAt: String,
        createdAt_: String,
        mapper: (
            id: String,
            folio: String,
            tenantId: String,
            branchId: String,
            productId: String,
            productName: String,
            sku: String?,
            movementType: String,
            direction: String,
            quantity: Double,
            unit: String,
            quantityBase: Double,
            baseUnit: String,
            stockBefore: Double,
            stockAfter: Double,
            costPerUnitCents: Long?,
            reference: String?,
            notes: String?,
            saleId: String?,
            saleItemId: String?,
            userId: String,
            createdAt: String,
            syncedAt: String?,
            userName: String?,
        ) -> T,
    ): Query<T> = SelectManualEntriesQuery(createdAt, createdAt_) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)!!,
            cursor.getString(2)!!,
            cursor.getString(3)!!,
            cursor.getString(4)!!,
            cursor.getString(5)!!,
            cursor.getString(6),
            cursor.getString(7)!!,
            cursor.getString(8)!!,
            cursor.getDouble(9)!!,
            cursor.getString(10)!!,
            cursor.getDouble(11)!!,
            cursor.getString(12)!!,
            cursor.getDouble(13)!!,
            cursor.getDouble(14)!!,
            cursor.getLong(15),
            cursor.getString(16),
            cursor.getString(17),
            cursor.getString(18),
            cursor.getString(19),
            cursor.getString(20)!!,
            cursor.getString(21)!!,
            cursor.getString(22),
            cursor.getString(23),
        )
    }

    /**
     * Short form building SelectManualEntries rows from the generic query.
     */
    public fun selectManualEntries(createdAt: String, createdAt_: String):
            Query<SelectManualEntries> = selectManualEntries(createdAt, createdAt_, ::SelectManualEntries)

    /**
     * For each ADJUSTMENT_OUT movement in the window, yields one row with the sum of quantity
     * times unit_cost_cents over its lot_consumption rows. For example, 2 units at 150 plus 1.5
     * units at 200 gives 600.0. The INNER JOIN means movements with no consumption rows produce no
     * row at all. Both values are read as nullable, and the cost is a Double.
     */
    public fun <T : Any> selectAdjustmentLotCostByRange(
        createdAt: String,
        createdAt_: String,
        mapper: (movementId: String?, costCents: Double?) -> T,
    ): Query<T> = SelectAdjustmentLotCostByRangeQuery(createdAt, createdAt_) { cursor ->
        mapper(
            cursor.getString(0),
            cursor.getDouble(1)
        )
    }

    /**
     * Short form wrapping each movementId and costCents pair in SelectAdjustmentLotCostByRange.
     */
    public fun selectAdjustmentLotCostByRange(createdAt: String, createdAt_: String):
            Query<SelectAdjustmentLotCostByRange> = selectAdjustmentLotCostByRange(createdAt, createdAt_) { movementId,
            costCents ->
        SelectAdjustmentLotCostByRange(
            movementId,
            costCents
        )
    }

    /**
     * Takes no parameters, so it builds the Query directly with its identifier, the two watched
     * tables, the source file and the label. DISTINCT applies to the (user_id, user_name) pair and
     * covers all time, not a range. Ordering is by name, so in SQLite ascending order users
     * without a cached name come first.
     */
    public fun <T : Any> listAdjustmentUsers(mapper: (userId: String, userName: String?) -> T): Query<T> = Query(-2_100_206_930, arrayOf("inventory_movement",
        "cached_user"), driver, "AdjustmentReport.sq", "listAdjustmentUsers", """
        |SELECT DISTINCT m.user_id AS user_id, u.name AS user_name
        |FROM inventory_movement m
        |LEFT JOIN cached_user u ON u.id = m.user_id
        |WHERE m.movement_type IN ('ADJUSTMENT_IN', 'ADJUSTMENT_OUT')
        |ORDER BY u.name
        """.trimMargin()) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1)
        )
    }

    /**
     * Short form producing ListAdjustmentUsers rows.
     */
    public fun listAdjustmentUsers(): Query<ListAdjustmentUsers> = listAdjustmentUsers { userId, userName ->
        ListAdjustmentUsers(
            userId,
            userName
        )
    }

    /**
     * As an inner class it reaches the outer driver. The two window bounds are kept as properties
     * and bound again on every execute, so re-runs after a change notification use the same
     * window.
     */
    private inner class SelectAdjustmentsQuery<out T : Any>(
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Both tables read by the SQL are registered, so a write to movements or to cached user
         * names notifies the listener and the query can re-execute.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("inventory_movement", "cached_user", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("inventory_movement", "cached_user", listener = listener)
        }

        /**
         * The identifier lets the driver reuse a prepared statement, and 2 is the number of
         * placeholders the binder block fills.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
                    -1_966_650_149,
                    """
        |SELECT m.id, m.folio, m.tenant_id, m.branch_id, m.product_id, m.product_name, m.sku, m.movement_type, m.direction, m.quantity, m.unit, m.quantity_base, m.base_unit, m.stock_before, m.stock_after, m.cost_per_unit_cents, m.reference, m.notes, m.sale_id, m.sale_item_id, m.user_id, m.created_at, m.synced_at, u.name AS user_name
        |FROM inventory_movement m
        |LEFT JOIN cached_user u ON u.id = m.user_id
        |WHERE m.movement_type IN ('ADJUSTMENT_IN', 'ADJUSTMENT_OUT')
        |  AND m.created_at >= ? AND m.created_at < ?
        |ORDER BY m.created_at DESC
        """.trimMargin(),
                    mapper,
                    2
                ) {
            // Index 0 fills the inclusive lower bound and index 1 the exclusive upper bound, in
            // the order the placeholders appear.
            bindString(0, created_at)
            bindString(1, created_at_)
        }

        override fun toString(): String = "AdjustmentReport.sq:selectAdjustments"
    }

    private inner class SelectManualEntriesQuery<out T : Any>(
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * purchase is watched as well because the NOT IN subquery reads it. A newly recorded
         * purchase whose folio matches a movement's reference drops that movement from the
         * results.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("inventory_movement", "cached_user", "purchase", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("inventory_movement", "cached_user", "purchase", listener =
                    listener)
        }

        /**
         * The reference filter runs before the date window, and both placeholders are in the
         * window condition.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
                    -2_136_580_897,
                    """
        |SELECT m.id, m.folio, m.tenant_id, m.branch_id, m.product_id, m.product_name, m.sku, m.movement_type, m.direction, m.quantity, m.unit, m.quantity_base, m.base_unit, m.stock_before, m.stock_after, m.cost_per_unit_cents, m.reference, m.notes, m.sale_id, m.sale_item_id, m.user_id, m.created_at, m.synced_at, u.name AS user_name
        |FROM inventory_movement m
        |LEFT JOIN cached_user u ON u.id = m.user_id
        |WHERE m.movement_type = 'PURCHASE'
        |  AND (m.reference IS NULL OR m.reference NOT IN (SELECT folio FROM purchase))
        |  AND m.created_at >= ? AND m.created_at < ?
        |ORDER BY m.created_at DESC
        """.trimMargin(),
                    mapper,
                    2
                ) {
            // The placeholder order here matches the WHERE clause, lower bound first.
            bindString(0, created_at)
            bindString(1, created_at_)
        }

        override fun toString(): String = "AdjustmentReport.sq:selectManualEntries"
    }

    private inner class SelectAdjustmentLotCostByRangeQuery<out T : Any>(
        public val created_at: String,
        public val created_at_: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        /**
         * Watches lot_consumption for cost rows and inventory_movement for the type and date
         * filter applied through the join.
         */
        override fun addListener(listener: Listener) {
            driver.addListener("lot_consumption", "inventory_movement", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("lot_consumption", "inventory_movement", listener = listener)
        }

        /**
         * GROUP BY movement_id collapses all consumption rows of one movement into a single summed
         * cost row.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(
                    112_505_664,
                    """
        |SELECT lc.movement_id AS movement_id,
        |       SUM(lc.quantity * lc.unit_cost_cents) AS cost_cents
        |FROM lot_consumption lc
        |INNER JOIN inventory_movement m ON m.id = lc.movement_id
        |WHERE m.movement_type = 'ADJUSTMENT_OUT'
        |  AND m.created_at >= ? AND m.created_at < ?
        |GROUP BY lc.movement_id
        """.trimMargin(),
                    mapper,
                    2
                ) {
            // The window applies to the movement's created_at, not to any date on the consumption
            // rows.
            bindString(0, created_at)
            bindString(1, created_at_)
        }

        override fun toString(): String = "AdjustmentReport.sq:selectAdjustmentLotCostByRange"
    }
}
