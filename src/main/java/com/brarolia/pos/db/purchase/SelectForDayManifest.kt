/*
 * Result row that pairs an id with its total cost in whole cents.
 */
package com.brarolia.pos.db.purchase

data class SelectForDayManifest(
  val id: String,
  val total_cost_cents: Long,
)
