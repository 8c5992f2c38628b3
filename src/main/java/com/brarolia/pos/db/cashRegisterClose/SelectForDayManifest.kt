/*
 * Result row that pairs an id with its grand total in whole cents.
 */
package com.brarolia.pos.db.cashRegisterClose

data class SelectForDayManifest(
  val id: String,
  val grand_total_cents: Long,
)
