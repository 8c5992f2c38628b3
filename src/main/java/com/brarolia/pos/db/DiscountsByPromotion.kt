/*
 * Row shape for the per-promotion discount totals returned by discountsByPromotion.
 */
package com.brarolia.pos.db

public data class DiscountsByPromotion(
  public val promo_name: String,
  public val applications: Long,
  public val units: Double,
  public val discount_cents: Long,
)
