package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** The close sent in a CASH_REGISTER_CLOSED event; money in cents. */
@Serializable
data class CashRegisterCloseRequest(
    val id: String,
    val folio: String,
    val branchId: String,
    val registerId: String,
    val userId: String,
    val openedAt: String,
    val closedAt: String,
    val cashTheoreticalCents: Long,
    val cashCountedCents: Long,
    val cashDifferenceCents: Long,
    val cardTotalCents: Long,
    val transferTotalCents: Long,
    val grandTotalCents: Long,
    val salesCount: Int,
    val notes: String?,
    val saleIds: List<String>,
    val refundsCashTotalCents: Long,
    val refundsCardTotalCents: Long,
    val refundsTransferTotalCents: Long,
    val refundsCount: Int,
    val openingFundCents: Long,
    val shiftId: String?,
    val businessDate: String?,
)
