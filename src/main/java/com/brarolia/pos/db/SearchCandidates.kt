/*
 * Holds one product search match with its unit, price and stock, plus a weight-sale flag stored as
 * a number.
 */
package com.brarolia.pos.db

public data class SearchCandidates(
  public val product_id: String,
  public val name: String,
  public val sku: String,
  public val base_unit: String,
  public val sells_by_weight: Long,
  public val base_price: Double,
  public val stock: Double
)
