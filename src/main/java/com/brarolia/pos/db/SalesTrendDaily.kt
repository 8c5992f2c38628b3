/*
 * Holds the sales count and total in cents for one day's period text.
 */
package com.brarolia.pos.db

public data class SalesTrendDaily(
  public val period: String,
  public val sales_count: Long,
  public val total_cents: Long
)
