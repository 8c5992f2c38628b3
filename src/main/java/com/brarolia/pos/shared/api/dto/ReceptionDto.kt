/*
 * A receipt of goods against purchaseId, with its lines as ReceptionItemDto; branchId may be null.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionDto(
    val id: String,
    val folio: String,
    val purchaseId: String,
    val branchId: String?,
    val receptionDate: String,
    val userId: String,
    val createdAt: String,
    val items: List<ReceptionItemDto>,
)
