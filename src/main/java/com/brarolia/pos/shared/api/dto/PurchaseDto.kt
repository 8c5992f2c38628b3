/*
 * Purchase as read from the server, with its lines as PurchaseItemDto and its receptions as
 * ReceptionDto; totalCostCents is in cents, dates are strings, and updatedAt defaults to null when
 * the JSON omits it.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseDto(
    val id: String,
    val folio: String,
    val branchId: String,
    val supplierId: String,
    val supplierName: String?,
    val invoiceFolio: String,
    val purchaseDate: String,
    /** DRAFT, PARTIAL, COMPLETE or CANCELLED. */
    val status: String,
    val totalCostCents: Long,
    val userId: String,
    val createdAt: String,
    val items: List<PurchaseItemDto>,
    /** Null in list results. */
    val receptions: List<ReceptionDto>? = null,
    val updatedAt: String? = null,
)
