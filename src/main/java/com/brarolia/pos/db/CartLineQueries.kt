/*
 * Reads and writes rows of the cart_line table through a SqlDriver. Each read is a SQLDelight
 * Query, and each write runs its statement straight away. The public select, count, sum and max
 * functions wrap private inner Query classes that hold the bound arguments and a cursor mapper,
 * and the SQL runs only when the Query is executed. Every write calls notifyQueries with
 * "cart_line", and every Query class registers its listeners under that same name, so any insert,
 * update or delete tells live cart-line queries to refresh. Mappers read columns by position, so
 * SELECT column order and mapper index order must stay aligned.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Takes the driver used by every statement and every inner Query; the TransacterImpl base supplies
 * notifyQueries and transaction support.
 */
public class CartLineQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a query for one cart's lines, ordered by sort_order ascending. The cursor lambda reads
   * columns 0 to 13 in the SELECT's order and passes them to mapper. Every column except index 11
   * (tier_applied) is forced non-null with !!, so a NULL in any other column throws when the row
   * is mapped.
   */
  public fun <T : Any> selectByCartId(cart_id: String, mapper: (
    id: String,
    cart_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    tier_applied: String?,
    sort_order: Long,
    created_at: String,
  ) -> T): Query<T> = SelectByCartIdQuery(cart_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!
    )
  }

  /**
   * Maps each row straight into Cart_line through its constructor reference, so that constructor's
   * parameter order must match the mapper's.
   */
  public fun selectByCartId(cart_id: String): Query<Cart_line> = selectByCartId(cart_id, ::Cart_line)

  /**
   * Finds the line for one product in one selected unit, so the same product in two units gives
   * two separate lines. LIMIT 1 makes the result hold at most one row, and it is empty when
   * nothing matches.
   */
  public fun <T : Any> selectByCartAndProduct(
    cart_id: String,
    product_id: String,
    selected_unit: String,
    mapper: (
      id: String,
      cart_id: String,
      product_id: String,
      product_name: String,
      sku: String,
      base_unit: String,
      selected_unit: String,
      quantity: Double,
      quantity_in_base: Double,
      unit_price_cents: Long,
      line_total_cents: Long,
      tier_applied: String?,
      sort_order: Long,
      created_at: String,
    ) -> T,
  ): Query<T> = SelectByCartAndProductQuery(cart_id, product_id, selected_unit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getDouble(7)!!,
      cursor.getDouble(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getString(13)!!
    )
  }

  public fun selectByCartAndProduct(
    cart_id: String,
    product_id: String,
    selected_unit: String,
  ): Query<Cart_line> = selectByCartAndProduct(cart_id, product_id, selected_unit, ::Cart_line)

  /**
   * COUNT(*) always returns exactly one row, so column 0 always has a value, and an empty cart
   * gives 0.
   */
  public fun countByCartId(cart_id: String): Query<Long> = CountByCartIdQuery(cart_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * COALESCE turns the NULL that SUM gives for a cart with no lines into 0, so the !! on column 0
   * never meets a NULL. For example, lines of 250 and 1200 cents give 1450, and no lines give 0.
   */
  public fun sumTotalByCartId(cart_id: String): Query<Long> = SumTotalByCartIdQuery(cart_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same COALESCE pattern on sort_order. Lines with orders 1, 2 and 5 give 5, and an
   * empty cart gives 0 rather than NULL.
   */
  public fun maxSortOrder(cart_id: String): Query<Long> = MaxSortOrderQuery(cart_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Adds one complete line. The 14 values are bound by position 0 to 13 in the INSERT's column
   * order, so a new column means changing the SQL, the count 14 and the binds together.
   */
  public fun insert(
    id: String,
    cart_id: String,
    product_id: String,
    product_name: String,
    sku: String,
    base_unit: String,
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    tier_applied: String?,
    sort_order: Long,
    created_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(-357929221,
        """
    |INSERT INTO cart_line(id, cart_id, product_id, product_name, sku, base_unit, selected_unit,
    |    quantity, quantity_in_base, unit_price_cents, line_total_cents, tier_applied, sort_order, created_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 14) {
          bindString(0, id)
          bindString(1, cart_id)
          bindString(2, product_id)
          bindString(3, product_name)
          bindString(4, sku)
          bindString(5, base_unit)
          bindString(6, selected_unit)
          bindDouble(7, quantity)
          bindDouble(8, quantity_in_base)
          bindLong(9, unit_price_cents)
          bindLong(10, line_total_cents)
          // tier_applied is the only nullable value, and a null here is stored as SQL NULL.
          bindString(11, tier_applied)
          bindLong(12, sort_order)
          bindString(13, created_at)
        }
    // The notification comes after execute, so listeners re-query only once the row is written; if
    // execute throws, no notification is sent.
    notifyQueries(-357929221) { emit ->
      emit("cart_line")
    }
    // Returns the driver's result for the statement, which SqlDriver.execute defines as the number
    // of affected rows.
    return result
  }

  /**
   * Rewrites the quantity and pricing fields of one line and keeps its unit, product and
   * sort_order. The caller supplies quantity_in_base and the totals already computed; nothing is
   * recalculated in SQL.
   */
  public fun updateQuantity(
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    tier_applied: String?,
    id: String,
    cart_id: String,
  ): QueryResult<Long> {
    // The WHERE clause needs both id and cart_id, so an id belonging to another cart matches
    // nothing and the result is 0 rows.
    val result = driver.execute(62419638,
        """
    |UPDATE cart_line
    |SET quantity = ?, quantity_in_base = ?, unit_price_cents = ?, line_total_cents = ?, tier_applied = ?
    |WHERE id = ? AND cart_id = ?
    """.trimMargin(), 7) {
          bindDouble(0, quantity)
          bindDouble(1, quantity_in_base)
          bindLong(2, unit_price_cents)
          bindLong(3, line_total_cents)
          bindString(4, tier_applied)
          bindString(5, id)
          bindString(6, cart_id)
        }
    notifyQueries(62419638) { emit ->
      emit("cart_line")
    }
    return result
  }

  /**
   * Works like updateQuantity but also changes selected_unit. The new unit and its pricing values
   * are written in one statement.
   */
  public fun updateUnit(
    selected_unit: String,
    quantity: Double,
    quantity_in_base: Double,
    unit_price_cents: Long,
    line_total_cents: Long,
    tier_applied: String?,
    id: String,
    cart_id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1451406639,
        """
    |UPDATE cart_line
    |SET selected_unit = ?, quantity = ?, quantity_in_base = ?, unit_price_cents = ?, line_total_cents = ?, tier_applied = ?
    |WHERE id = ? AND cart_id = ?
    """.trimMargin(), 8) {
          // Binds follow the SET list and then the WHERE clause, so selected_unit is 0, and id and
          // cart_id are 6 and 7.
          bindString(0, selected_unit)
          bindDouble(1, quantity)
          bindDouble(2, quantity_in_base)
          bindLong(3, unit_price_cents)
          bindLong(4, line_total_cents)
          bindString(5, tier_applied)
          bindString(6, id)
          bindString(7, cart_id)
        }
    notifyQueries(1451406639) { emit ->
      emit("cart_line")
    }
    return result
  }

  /**
   * Removes a line only when it belongs to the given cart; a mismatched id and cart pair deletes
   * nothing.
   */
  public fun deleteById(id: String, cart_id: String): QueryResult<Long> {
    val result = driver.execute(-783596705,
        """DELETE FROM cart_line WHERE id = ? AND cart_id = ?""", 2) {
          bindString(0, id)
          bindString(1, cart_id)
        }
    notifyQueries(-783596705) { emit ->
      emit("cart_line")
    }
    return result
  }

  /**
   * Clears every line of one cart and leaves other carts untouched.
   */
  public fun deleteByCartId(cart_id: String): QueryResult<Long> {
    val result = driver.execute(-553996129, """DELETE FROM cart_line WHERE cart_id = ?""", 1) {
          bindString(0, cart_id)
        }
    notifyQueries(-553996129) { emit ->
      emit("cart_line")
    }
    return result
  }

  /**
   * Removes every cart_line row across all carts. The SQL has no parameters, so no bind block is
   * passed.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(1360194676, """DELETE FROM cart_line""", 0)
    // Fires even when the table was already empty, so listeners re-query anyway.
    notifyQueries(1360194676) { emit ->
      emit("cart_line")
    }
    return result
  }

  /**
   * Keeps cart_id so that each execute runs the SELECT again with the same argument and reads
   * current rows. As an inner class it uses the outer driver.
   */
  private inner class SelectByCartIdQuery<out T : Any>(
    public val cart_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening under "cart_line" links this query to the notifyQueries call in every write method
     * above.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cart_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cart_line", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1843691792,
        """
        |SELECT cart_line.id, cart_line.cart_id, cart_line.product_id, cart_line.product_name, cart_line.sku, cart_line.base_unit, cart_line.selected_unit, cart_line.quantity, cart_line.quantity_in_base, cart_line.unit_price_cents, cart_line.line_total_cents, cart_line.tier_applied, cart_line.sort_order, cart_line.created_at FROM cart_line WHERE cart_id = ? ORDER BY sort_order ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, cart_id)
    }

    /**
     * Label returned when the query is turned into a string.
     */
    override fun toString(): String = "CartLine.sq:selectByCartId"
  }

  /**
   * Keeps all three keys, so a refresh after a notification repeats the same lookup.
   */
  private inner class SelectByCartAndProductQuery<out T : Any>(
    public val cart_id: String,
    public val product_id: String,
    public val selected_unit: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cart_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cart_line", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(50481133,
        """
        |SELECT cart_line.id, cart_line.cart_id, cart_line.product_id, cart_line.product_name, cart_line.sku, cart_line.base_unit, cart_line.selected_unit, cart_line.quantity, cart_line.quantity_in_base, cart_line.unit_price_cents, cart_line.line_total_cents, cart_line.tier_applied, cart_line.sort_order, cart_line.created_at FROM cart_line WHERE cart_id = ? AND product_id = ? AND selected_unit = ? LIMIT 1
        """.trimMargin(), mapper, 3) {
          // Bind positions follow the WHERE order: cart_id, product_id, then selected_unit.
          bindString(0, cart_id)
          bindString(1, product_id)
          bindString(2, selected_unit)
        }

    override fun toString(): String = "CartLine.sq:selectByCartAndProduct"
  }

  /**
   * Through countByCartId's mapper, T is Long, read from column 0.
   */
  private inner class CountByCartIdQuery<out T : Any>(
    public val cart_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cart_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cart_line", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-983305409,
        """SELECT COUNT(*) FROM cart_line WHERE cart_id = ?""", mapper, 1) {
      bindString(0, cart_id)
    }

    override fun toString(): String = "CartLine.sq:countByCartId"
  }

  /**
   * Keeps cart_id so that a refresh recomputes the total from the current rows.
   */
  private inner class SumTotalByCartIdQuery<out T : Any>(
    public val cart_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cart_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cart_line", listener = listener)
    }

    /**
     * The alias "total" is not used for reading; the mapper reads column 0 by index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-933291987,
        """SELECT COALESCE(SUM(line_total_cents), 0) AS total FROM cart_line WHERE cart_id = ?""",
        mapper, 1) {
      bindString(0, cart_id)
    }

    override fun toString(): String = "CartLine.sq:sumTotalByCartId"
  }

  /**
   * Keeps cart_id so that each refresh returns the cart's current highest sort_order.
   */
  private inner class MaxSortOrderQuery<out T : Any>(
    public val cart_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cart_line", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cart_line", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1623870962,
        """SELECT COALESCE(MAX(sort_order), 0) AS max_order FROM cart_line WHERE cart_id = ?""",
        mapper, 1) {
      // cart_id is the only parameter and is bound at position 0.
      bindString(0, cart_id)
    }

    override fun toString(): String = "CartLine.sq:maxSortOrder"
  }
}
