/*
 * Immutable cart record; slot is a Long and customer_id may be null.
 */
package com.brarolia.pos.db

data class Cart(
    val id: String,
    val branch_id: String,
    val register_id: String,
    val user_id: String,
    val created_at: String,
    val updated_at: String,
    val slot: Long,
    val customer_id: String?,
)
