/*
 * Result row that pairs an id with its refund amount in whole cents.
 */
package com.brarolia.pos.db.saleReturn

data class SelectForDayManifest(
  val id: String,
  val refund_amount_cents: Long,
)
