/*
 * Immutable custom_base_unit row, built by CustomBaseUnitQueries' no-argument reads.
 */
package com.brarolia.pos.db

data class Custom_base_unit (
  val id: String,
  val name: String,
  val is_active: Long,
  val updated_at: String
)
