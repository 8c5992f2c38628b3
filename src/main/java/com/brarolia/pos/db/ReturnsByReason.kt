/*
 * Row of return count and refunded cents, grouped by return reason.
 */
package com.brarolia.pos.db

public data class ReturnsByReason(
  public val reason: String,
  public val cnt: Long,
  public val refund_cents: Long,
)
