package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    /** Seconds until the access token expires. */
    val expiresIn: Long,
    val tenantId: String,
    val tenantSlug: String,
    val businessName: String,
    val plan: String,
    val user: UserDto,
    val permsVersion: String,
    /** Signed licence token; null when the tenant has none. */
    val license: String? = null,
)
