/*
 * Serializable role update carrying a name, a description and a list of permission strings.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateRoleRequest(
    val name: String,
    val description: String,
    val permissions: List<String>,
)
