/*
 * Row shape for payment totals split by register and method.
 */
package com.brarolia.pos.db

public data class PaymentTotalsByRegister(
  public val register_id: String,
  public val method: String,
  public val total_cents: Long,
)
