/*
 * One voided entry: folio, total in cents, a nullable reason, creation time, and the user.
 */
package com.brarolia.pos.db

data class SelectVoided(
    val id: String,
    val folio: String,
    val total_cents: Long,
    val void_reason: String?,
    val created_at: String,
    val user_id: String,
    val user_name: String?
)
