/*
 * Holds the grand total of sales in cents and the number of sales.
 */
package com.brarolia.pos.db

public data class SalesTotals(
  public val total_cents: Long,
  public val sales_count: Long
)
