/*
 * Immutable audit log entry; entity_id, before_data, after_data and ip_address may be null.
 */
package com.brarolia.pos.db

public data class Cached_audit_log(
  public val id: String,
  public val user_id: String,
  public val user_name: String,
  public val action: String,
  public val entity_type: String,
  public val entity_id: String?,
  public val before_data: String?,
  public val after_data: String?,
  public val ip_address: String?,
  public val created_at: String,
)
