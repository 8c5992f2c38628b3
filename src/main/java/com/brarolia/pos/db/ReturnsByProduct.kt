/*
 * Row of return totals per product: count, returned units and refunded cents.
 */
package com.brarolia.pos.db

public data class ReturnsByProduct(
  public val product_id: String,
  public val product_name: String?,
  public val sku: String?,
  public val return_count: Long,
  public val units: Double,
  public val refund_cents: Long,
)
