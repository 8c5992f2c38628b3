/*
 * Immutable category row; description and icon may be null.
 */
package com.brarolia.pos.db

public data class Cached_category(
  public val id: String,
  public val name: String,
  public val description: String?,
  public val icon: String?,
  public val is_active: Long,
  public val updated_at: String,
)
