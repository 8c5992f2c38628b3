/*
 * Holds the single-row return totals read by returnsTotals, with the refund in cents.
 */
package com.brarolia.pos.db

public data class ReturnsTotals(
  public val return_count: Long,
  public val refund_cents: Long,
)
