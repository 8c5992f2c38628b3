/*
 * One line of a reception, with the received quantity in its unit, a base quantity and an optional
 * cost in cents.
 */
package com.brarolia.pos.db

public data class Reception_item(
  public val id: String,
  public val reception_id: String,
  public val purchase_item_id: String,
  public val product_id: String,
  public val product_name: String?,
  public val received_quantity: Double,
  public val unit: String,
  public val quantity_base: Double,
  public val unit_cost_cents: Long?,
)
