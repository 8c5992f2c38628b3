/*
 * Sale with SaleItemDto lines and PaymentDto payments, with all money as Long cents; the customer,
 * sync and void fields default to null, so JSON lacking them still decodes.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleDto(
    val id: String,
    val folio: String,
    val tenantId: String,
    val branchId: String,
    val registerId: String,
    val userId: String,
    /** COMPLETED or VOIDED. */
    val status: String,
    val lines: List<SaleItemDto>,
    val payments: List<PaymentDto>,
    val subtotalCents: Long,
    val discountCents: Long,
    val totalCents: Long,
    val changeCents: Long,
    val createdAt: String,
    val customerId: String? = null,
    val syncedAt: String? = null,
    val voidedAt: String? = null,
    val voidReason: String? = null,
    val voidedByUserId: String? = null,
)
