package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** permissions holds permission keys. */
@Serializable
data class CreateRoleRequest(
    val name: String,
    val description: String,
    val permissions: List<String>,
)
