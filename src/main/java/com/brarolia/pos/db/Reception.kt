/*
 * Holds one reception row; every field is a non-null String except the nullable synced_at.
 */
package com.brarolia.pos.db

data class Reception(
    val id: String,
    val folio: String,
    val purchase_id: String,
    val branch_id: String,
    val reception_date: String,
    val user_id: String,
    val created_at: String,
    val synced_at: String?,
)
