/*
 * Credentials scoped to a tenant slug; deviceName is optional and defaults to null.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val tenantSlug: String,
    val email: String,
    val password: String,
    val deviceName: String? = null,
)
