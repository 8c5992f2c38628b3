/*
 * Holds one product's revenue in cents and its units as a Double.
 */
package com.brarolia.pos.db

data class ComparisonByProduct (
  val product_id: String,
  val product_name: String?,
  val sku: String?,
  val category_name: String,
  val revenue_cents: Long,
  val units: Double
)
