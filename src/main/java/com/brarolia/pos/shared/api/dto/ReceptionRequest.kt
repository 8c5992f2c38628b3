/*
 * Client reception of goods against a purchase, repeating the purchase's folio, supplier and
 * invoice, with ReceptionItemRequest lines and a status set by the caller.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionRequest(
    val id: String,
    val folio: String,
    val purchaseId: String,
    val purchaseFolio: String,
    val branchId: String,
    val supplierId: String,
    val invoiceFolio: String,
    val receptionDate: String,
    val items: List<ReceptionItemRequest>,
    val status: String,
    val userId: String,
    val createdAt: String,
)
