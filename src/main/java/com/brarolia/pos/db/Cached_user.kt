/*
 * Immutable cached user record; is_active is a Long and last_login may be null.
 */
package com.brarolia.pos.db

data class Cached_user(
    val id: String,
    val name: String,
    val email: String,
    val role_id: String,
    val role_name: String,
    val is_active: Long,
    val last_login: String?,
)
