package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Totals of the sales and refunds not yet closed, in cents; the opening fund comes from the open shift. */
@Serializable
data class CashCloseSummaryDto(
    val openedAt: String,
    val closedAt: String,
    val cashTotalCents: Long,
    val cardTotalCents: Long,
    val transferTotalCents: Long,
    val grandTotalCents: Long,
    val salesCount: Int,
    val averageTicketCents: Long,
    val saleIds: List<String>,
    val refundsCashCents: Long,
    val refundsCardCents: Long,
    val refundsTransferCents: Long,
    val refundsCount: Int,
    val openingFundCents: Long = 0L,
) {
    /** Cash sales less cash refunds. */
    val cashTheoreticalCents: Long get() = cashTotalCents - refundsCashCents

    val expectedInDrawerCents: Long get() = openingFundCents + cashTheoreticalCents
}
