/*
 * Holds one sale row, where user_name may be null and line_count and has_return arrive as Long.
 */
package com.brarolia.pos.db

data class SelectSalesClassified(
    val id: String,
    val folio: String,
    val total_cents: Long,
    val created_at: String,
    val user_id: String,
    val user_name: String?,
    val line_count: Long,
    val has_return: Long,
)
