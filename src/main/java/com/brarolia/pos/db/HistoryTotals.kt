/*
 * Pairs a record count with an amount summed in cents.
 */
package com.brarolia.pos.db

public data class HistoryTotals(
  public val total_count: Long,
  public val total_cents: Long,
)
