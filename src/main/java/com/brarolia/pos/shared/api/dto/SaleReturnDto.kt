/*
 * A return of goods from one sale that repeats the sale's folio, with its lines as
 * SaleReturnItemDto and the refund amount in cents; RefundMethod lists the codes refundMethod
 * takes, with their labels.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleReturnDto(
    val id: String,
    val folio: String,
    val saleId: String,
    val saleFolio: String,
    val branchId: String,
    val registerId: String,
    val userId: String,
    /** CASH, CARD, TRANSFER or NONE. */
    val refundMethod: String,
    val refundAmountCents: Long,
    val reasonCategory: String,
    val reason: String,
    val notes: String?,
    val cashCloseId: String?,
    val createdAt: String,
    val items: List<SaleReturnItemDto>,
)
