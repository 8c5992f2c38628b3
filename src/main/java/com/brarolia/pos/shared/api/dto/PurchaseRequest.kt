/*
 * Body for creating a purchase; the id, folio and totalCostCents come from the caller, because
 * nothing here derives them.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseRequest(
    val id: String,
    val folio: String,
    val branchId: String,
    val supplierId: String,
    val invoiceFolio: String,
    val purchaseDate: String,
    val totalCostCents: Long,
    val items: List<PurchaseItemRequest>,
    val userId: String,
    val createdAt: String,
)
