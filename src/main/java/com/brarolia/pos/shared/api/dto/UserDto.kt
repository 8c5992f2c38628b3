/*
 * Serializable user with an embedded role, an active flag, and a creation time and optional last
 * login as kotlinx-datetime Instants.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: String,
    val name: String,
    val email: String,
    val role: RoleDto,
    val isActive: Boolean,
    val createdAt: Instant,
    val lastLogin: Instant? = null,
)
