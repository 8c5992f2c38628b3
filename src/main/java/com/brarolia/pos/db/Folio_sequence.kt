/*
 * Holds one folio_sequence row: the last number per branch and register.
 */
package com.brarolia.pos.db

public data class Folio_sequence(
  public val branch_id: String,
  public val register_id: String,
  public val last_number: Long,
  public val updated_at: String,
)
