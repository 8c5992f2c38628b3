/*
 * Customer row with nullable contact and note fields, Long active flag and text timestamps.
 */
package com.brarolia.pos.db

data class Customer(
    val id: String,
    val tenant_id: String,
    val name: String,
    val phone: String?,
    val phone_normalized: String?,
    val email: String?,
    val notes: String?,
    val is_active: Long,
    val created_at: String,
    val updated_at: String,
    val synced_at: String?,
)
