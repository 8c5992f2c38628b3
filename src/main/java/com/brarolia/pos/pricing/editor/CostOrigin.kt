/*
 * Immutable cost source; label and remaining may be null, isManual defaults false.
 */
package com.brarolia.pos.pricing.editor

data class CostOrigin(
  val label: String?,
  val remaining: Double?,
  val isEstimated: Boolean,
  val isManual: Boolean = false
)
