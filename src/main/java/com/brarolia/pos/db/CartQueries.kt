/*
 * Reads and writes rows of the cart table through an SQLDelight SqlDriver and wraps the reads in
 * observable Query objects. Public select methods build a private inner Query subclass. That
 * subclass binds the parameters, runs the SQL when executed, and hands each cursor row to a
 * mapper. Every write method runs its statement and then calls notifyQueries with the tables it
 * touched. Live queries registered on those tables are then told to re-run, so the table names
 * emitted by the writers must match the ones each Query subscribes to.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group these writes in a transaction, and notifyQueries is
 * available to every write below.
 */
public class CartQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 6 are asserted non-null with !!, so a NULL in any of them throws while mapping.
   * Only customer_id, column 7, reaches the mapper as null.
   */
  public fun <T : Any> selectAllByBranchRegister(
    branchId: String,
    registerId: String,
    mapper: (
      id: String,
      branch_id: String,
      register_id: String,
      user_id: String,
      created_at: String,
      updated_at: String,
      slot: Long,
      customer_id: String?,
    ) -> T,
  ): Query<T> = SelectAllByBranchRegisterQuery(branchId, registerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * Same query as above, with each row mapped straight into a Cart in column order.
   */
  public fun selectAllByBranchRegister(branchId: String, registerId: String): Query<Cart> =
      selectAllByBranchRegister(branchId, registerId) { id, branch_id, register_id, user_id,
      created_at, updated_at, slot, customer_id ->
    Cart(
      id,
      branch_id,
      register_id,
      user_id,
      created_at,
      updated_at,
      slot,
      customer_id
    )
  }

  /**
   * Returns every row whose id equals the argument, mapped with the same column positions and null
   * rules as selectAllByBranchRegister.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    created_at: String,
    updated_at: String,
    slot: Long,
    customer_id: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)
    )
  }

  /**
   * The lambda names its first parameter id_ so that it does not shadow the outer id argument.
   */
  public fun selectById(id: String): Query<Cart> = selectById(id) { id_, branch_id, register_id,
      user_id, created_at, updated_at, slot, customer_id ->
    Cart(
      id_,
      branch_id,
      register_id,
      user_id,
      created_at,
      updated_at,
      slot,
      customer_id
    )
  }

  /**
   * Cuenta los carritos NO vacíos (con al menos una cart_line) de una sucursal y caja.
   */
  public fun countUnpaidCarts(branchId: String, registerId: String): Query<Long> =
      CountUnpaidCartsQuery(branchId, registerId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * customer_id is not bound here; setCustomer is the only method shown that writes it.
   */
  public fun insert(
    id: String,
    branch_id: String,
    register_id: String,
    user_id: String,
    created_at: String,
    updated_at: String,
    slot: Long,
  ): QueryResult<Long> {
    // Bind indices are zero-based and follow the placeholder order, so index 6 is slot and is
    // bound as a Long.
    val result = driver.execute(526373863, """
        |INSERT INTO cart(id, branch_id, register_id, user_id, created_at, updated_at, slot)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, branch_id)
          bindString(2, register_id)
          bindString(3, user_id)
          bindString(4, created_at)
          bindString(5, updated_at)
          bindLong(6, slot)
        }
    // Every Query in this class listens on cart, so all of them are told to re-run after an
    // insert.
    notifyQueries(526373863) { emit ->
      emit("cart")
    }
    return result
  }

  public fun updateTimestamp(updated_at: String, id: String): QueryResult<Long> {
    val result = driver.execute(-406174497, """UPDATE cart SET updated_at = ? WHERE id = ?""", 2) {
          bindString(0, updated_at)
          bindString(1, id)
        }
    notifyQueries(-406174497) { emit ->
      emit("cart")
    }
    return result
  }

  public fun setCustomer(
    customer_id: String?,
    updated_at: String,
    id: String,
  ): QueryResult<Long> {
    // customer_id is nullable, so passing null binds SQL NULL and clears the cart's customer.
    val result = driver.execute(-486106638, """UPDATE cart SET customer_id = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, customer_id)
          bindString(1, updated_at)
          bindString(2, id)
        }
    notifyQueries(-486106638) { emit ->
      emit("cart")
    }
    return result
  }

  /**
   * Matches at most the rows with this id; the returned QueryResult carries whatever the driver
   * reports for the statement.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(833376843, """DELETE FROM cart WHERE id = ?""", 1) {
          bindString(0, id)
        }
    // Also emits cart_line, which reaches CountUnpaidCartsQuery, the only query shown that listens
    // on that table.
    notifyQueries(833376843) { emit ->
      emit("cart")
      emit("cart_line")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Has no placeholders, so the parameter count is 0 and no binder block is passed.
    val result = driver.execute(303976456, """DELETE FROM cart""", 0)
    notifyQueries(303976456) { emit ->
      emit("cart")
      emit("cart_line")
    }
    return result
  }

  /**
   * Declared as an inner class so that it uses the outer driver. It listens only on cart, so
   * writes that touch only cart_line do not re-run it.
   */
  private inner class SelectAllByBranchRegisterQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cart", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cart", listener = listener)
    }

    /**
     * Sorts by slot first and then by created_at. For example, two carts in slot 1 come oldest
     * first, and both come before any cart in slot 2.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1320471597,
        """SELECT cart.id, cart.branch_id, cart.register_id, cart.user_id, cart.created_at, cart.updated_at, cart.slot, cart.customer_id FROM cart WHERE branch_id = ? AND register_id = ? ORDER BY slot ASC, created_at ASC""",
        mapper, 2) {
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    override fun toString(): String = "Cart.sq:selectAllByBranchRegister"
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cart", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cart", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1707798812,
        """SELECT cart.id, cart.branch_id, cart.register_id, cart.user_id, cart.created_at, cart.updated_at, cart.slot, cart.customer_id FROM cart WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Cart.sq:selectById"
  }

  /**
   * Listens on both cart and cart_line because the EXISTS subquery reads cart_line. Adding the
   * first line to a cart therefore changes the count.
   */
  private inner class CountUnpaidCartsQuery<out T : Any>(
    public val branch_id: String,
    public val register_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cart", "cart_line", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cart", "cart_line", listener = listener)
    }

    /**
     * COUNT(*) always yields exactly one non-null row, which keeps the getLong(0)!! in
     * countUnpaidCarts from throwing. A cart with three lines counts once, and a cart with none is
     * not counted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1603017357,
        """
        |SELECT COUNT(*) FROM cart
        |WHERE branch_id = ? AND register_id = ?
        |  AND EXISTS (SELECT 1 FROM cart_line WHERE cart_line.cart_id = cart.id)
        """.trimMargin(), mapper, 2) {
      bindString(0, branch_id)
      bindString(1, register_id)
    }

    override fun toString(): String = "Cart.sq:countUnpaidCarts"
  }
}
