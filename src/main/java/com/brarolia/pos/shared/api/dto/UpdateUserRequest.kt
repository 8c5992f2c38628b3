package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Only the non-null fields are changed. */
@Serializable
data class UpdateUserRequest(
    val name: String? = null,
    val roleId: String? = null,
    val isActive: Boolean? = null,
)
