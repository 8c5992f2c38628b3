/*
 * Row shape for the single-row result of discountsTotals, with amounts in cents.
 */
package com.brarolia.pos.db

public data class DiscountsTotals(
  public val discount_cents: Long,
  public val sales_with_discount: Long,
)
