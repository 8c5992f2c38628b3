/*
 * Immutable row of product id, name, sku, unit, price and stock.
 */
package com.brarolia.pos.db

data class PinnedProducts(
  val product_id: String,
  val name: String,
  val sku: String,
  val base_unit: String,
  val sells_by_weight: Long,
  val base_price: Double,
  val stock: Double,
)
