/*
 * Row shape for per-method payment totals, with amounts in cents.
 */
package com.brarolia.pos.db

public data class PaymentTotalsByMethodInRange(
  public val method: String,
  public val total_cents: Long,
)
