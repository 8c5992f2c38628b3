/*
 * Holds one quick_sale_pin row: a product ID and its position.
 */
package com.brarolia.pos.db

public data class Quick_sale_pin(
  public val product_id: String,
  public val position: Long,
)
