/*
 * Runs one report query that lists each active customer with the count, cents sum and latest time
 * of their completed sales, highest total first. The generic overload hands each cursor row to a
 * caller lambda, and the no-argument overload supplies a lambda building SelectCustomerSummary.
 * The returned Query is keyed to the customer and sale tables.
 */
package com.brarolia.pos.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CustomerReportQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The LEFT JOIN keeps customers with no completed sale, so COUNT(s.id) yields 0, COALESCE turns
   * the null SUM into 0 and MAX gives null. This is why columns 4 and 5 can be asserted non-null
   * while column 6 cannot.
   */
  public fun <T : Any> selectCustomerSummary(mapper: (
    customer_id: String,
    name: String,
    phone: String?,
    created_at: String,
    purchase_count: Long,
    total_cents: Double,
    last_purchase_at: String?,
  ) -> T): Query<T> = Query(1_189_518_092, arrayOf("customer", "sale"), driver, "CustomerReport.sq",
      "selectCustomerSummary",
      """
  |SELECT cu.id AS customer_id, cu.name AS name, cu.phone AS phone, cu.created_at AS created_at,
  |       COUNT(s.id) AS purchase_count,
  |       COALESCE(SUM(s.total_cents), 0) AS total_cents,
  |       MAX(s.created_at) AS last_purchase_at
  |FROM customer cu
  |LEFT JOIN sale s ON s.customer_id = cu.id AND s.status = 'COMPLETED'
  |WHERE cu.is_active = 1
  |GROUP BY cu.id
  |ORDER BY total_cents DESC
  """.trimMargin(),
      { cursor ->
        mapper(
          cursor.getString(0)!!,
          cursor.getString(1)!!,
          cursor.getString(2),
          cursor.getString(3)!!,
          cursor.getLong(4)!!,
          cursor.getDouble(5)!!,
          cursor.getString(6)
        )
      })

  public fun selectCustomerSummary(): Query<SelectCustomerSummary> =
      selectCustomerSummary { customer_id, name, phone, created_at, purchase_count, total_cents,
          last_purchase_at ->
    SelectCustomerSummary(
      customer_id,
      name,
      phone,
      created_at,
      purchase_count,
      total_cents,
      last_purchase_at
    )
  }
}
