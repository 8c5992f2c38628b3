/*
 * Row value pairing a product id with a lot id, an optional user id and a set_at string.
 */
package com.brarolia.pos.db

public data class Product_active_lot(
  public val product_id: String,
  public val lot_id: String,
  public val set_by_user_id: String?,
  public val set_at: String,
)
