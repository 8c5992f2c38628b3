/*
 * Holds one row of a top-sold-products result. units_sold is nullable, while every other column is
 * required.
 */
package com.brarolia.pos.db

public data class TopSoldProducts(
  public val product_id: String,
  public val name: String,
  public val sku: String,
  public val base_unit: String,
  public val sells_by_weight: Long,
  public val base_price: Double,
  public val stock: Double,
  public val units_sold: Double?,
)
