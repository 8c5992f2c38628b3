/*
 * Customer record with timestamps as strings; the contact and notes fields default to null, so
 * JSON lacking them still decodes.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomerDto(
    val id: String,
    val name: String,
    val phone: String? = null,
    val phoneNormalized: String? = null,
    val email: String? = null,
    val notes: String? = null,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String,
)
