/*
 * Role with its permission keys; description and the system and locked flags take defaults when
 * the JSON omits them.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RoleDto(
    val id: String,
    val name: String,
    /** Permission keys; "*" grants everything. */
    val permissions: List<String>,
    val description: String = "",
    val isSystem: Boolean = false,
    val isLocked: Boolean = false,
)
