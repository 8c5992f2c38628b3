/*
 * Persisted session snapshot read by getStoredTokens: tokens, expiry, tenant and user, plus an
 * optional business name and permissions version.
 */
package com.brarolia.pos.auth.api

import com.brarolia.pos.shared.api.dto.UserDto

data class StoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val tenantId: String,
    val tenantSlug: String,
    val user: UserDto,
    val businessName: String? = null,
    val permissionsVersion: String = "",
)
