/*
 * Holds one cart row as an immutable value with product details, units, quantities and cent
 * amounts; tier_applied may be null.
 */
package com.brarolia.pos.db

/**
 * Equality and copy cover all fourteen fields, including id and created_at.
 */
data class Cart_line (
  val id: String ,
  val cart_id: String,
  val product_id: String,
  val product_name: String,
  val sku: String,
  val base_unit: String,
  val selected_unit: String,
  val quantity: Double,
  val quantity_in_base: Double,
  val unit_price_cents: Long,
  val line_total_cents: Long,
  val tier_applied: String ?,
  val sort_order: Long,
  val created_at: String
)
