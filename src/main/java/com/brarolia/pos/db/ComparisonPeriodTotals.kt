/*
 * Holds one period's revenue in cents, Double units and Long sales count.
 */
package com.brarolia.pos.db

data class ComparisonPeriodTotals (
  val revenue_cents: Long,
  val units: Double,
  val sales_count: Long
)
