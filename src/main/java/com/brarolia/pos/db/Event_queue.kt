/*
 * Holds one event_queue row. last_attempt_at, next_retry_at, error_message and entity_id may be
 * null, and is_create is stored as a Long.
 */
package com.brarolia.pos.db

public data class Event_queue(
  public val id: String,
  public val event_type: String,
  public val payload: String,
  public val status: String,
  public val retry_count: Long,
  public val max_retries: Long,
  public val created_at: String,
  public val last_attempt_at: String?,
  public val next_retry_at: String?,
  public val error_message: String?,
  public val tenant_id: String,
  public val entity_id: String?,
  public val `is_create`: Long,
)
