/*
 * Holds one stored authentication record: access and refresh tokens, their expiry, and the tenant,
 * user and role with its permissions.
 */
package com.brarolia.pos.db

data class Auth_token(
    val id: Long,
    val access_token: String,
    val refresh_token: String,
    val expires_at: Long,
    val tenant_id: String,
    val tenant_slug: String,
    val user_id: String,
    val user_name: String,
    val user_email: String,
    val role_id: String,
    val role_name: String,
    val role_permissions: String,
    val perms_version: String,
)
