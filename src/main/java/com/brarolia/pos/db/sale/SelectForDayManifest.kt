/*
 * Result row that gives an id, its total in whole cents and a status string.
 */
package com.brarolia.pos.db.sale

data class SelectForDayManifest(
  val id: String,
  val total_cents: Long,
  val status: String,
)
