package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/**
 * A serializable user record whose role is given by both its id and its name.
 */
@Serializable
data class CachedUserDto(
    val id: String,
    val name: String,
    val roleId: String,
    val roleName: String,
    val isActive: Boolean,
)
