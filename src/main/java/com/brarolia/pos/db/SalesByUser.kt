/*
 * Holds one user's sales: the number of sales and the total in cents.
 */
package com.brarolia.pos.db

public data class SalesByUser(
  public val user_id: String,
  public val user_name: String,
  public val sales_count: Long,
  public val total_cents: Long
)
