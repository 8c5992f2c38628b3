/*
 * Holds one record's current number of applications and its accumulated discount in cents.
 */
package com.brarolia.pos.db

public data class SelectAccumulatedUsage(
  public val id: String,
  public val current_applications: Long,
  public val current_discount_cents: Long
)
