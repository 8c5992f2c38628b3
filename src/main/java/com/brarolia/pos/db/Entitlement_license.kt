/*
 * Holds one entitlement_license row, where expires_at is the only nullable column.
 */
package com.brarolia.pos.db

public data class Entitlement_license(
  public val tenant_id: String,
  public val token: String,
  public val plan: String,
  public val features: String,
  public val expires_at: Long?,
  public val updated_at: Long,
)
