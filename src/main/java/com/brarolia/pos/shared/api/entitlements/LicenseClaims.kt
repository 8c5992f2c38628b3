package com.brarolia.pos.shared.api.entitlements

import kotlinx.serialization.Serializable

/** Payload of a signed licence; times are epoch seconds, features are [Feature] names. */
@Serializable
data class LicenseClaims(
    val tenantId: String,
    val plan: String,
    val deviceId: String? = null,
    val grants: List<String> = emptyList(),
    val revokes: List<String> = emptyList(),
    val iat: Long? = null,
    val exp: Long? = null,
)
