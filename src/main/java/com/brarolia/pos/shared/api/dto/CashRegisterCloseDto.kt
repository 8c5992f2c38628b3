package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A stored cash-register close; money in cents. */
@Serializable
data class CashRegisterCloseDto(
    val id: String,
    val folio: String,
    val branchId: String,
    val registerId: String,
    val userId: String,
    val userName: String? = null,
    val openedAt: String,
    val closedAt: String,
    val cashTheoreticalCents: Long,
    val cashCountedCents: Long,
    val cashDifferenceCents: Long,
    val cardTotalCents: Long,
    val transferTotalCents: Long,
    val grandTotalCents: Long,
    val salesCount: Int,
    val averageTicketCents: Long,
    val notes: String? = null,
    val createdAt: String,
    val refundsCashTotalCents: Long,
    val refundsCardTotalCents: Long,
    val refundsTransferTotalCents: Long,
    val refundsCount: Int,
    val openingFundCents: Long,
    val shiftId: String? = null,
    val businessDate: String? = null,
)
