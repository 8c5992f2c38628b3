/*
 * Serializable supplier record with a required id and name, optional contact fields and notes, an
 * active flag, and creation and update times as strings.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SupplierDto(
    val id: String,
    val name: String,
    val rfc: String?,
    val phone: String?,
    val email: String?,
    val address: String?,
    val contactName: String?,
    val notes: String?,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String,
)
