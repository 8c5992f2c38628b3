package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketDataDto(
    val businessName: String,
    val branchName: String,
    val address: String,
    val folio: String,
    val dateTime: String,
    val lines: List<TicketLineDto>,
    val payments: List<TicketPaymentLineDto>,
    val subtotalCents: Long,
    val discountCents: Long,
    /** Net total; after refunds when the sale has returns. */
    val totalCents: Long,
    val footerMessage: String,
    val isReprint: Boolean = false,
    val amountReceivedCents: Long? = null,
    val changeCents: Long? = null,
    val showSku: Boolean = false,
    /** The sale has returns: the ticket shows the returned lines and the net total. */
    val isReturnCorrected: Boolean = false,
    val returnFolios: List<String> = emptyList(),
    val originalTotalCents: Long? = null,
    val refundedTotalCents: Long? = null,
    /** Label of the refund method. */
    val refundMethod: String? = null,
    val returnLines: List<TicketLineDto> = emptyList(),
)
