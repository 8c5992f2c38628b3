package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Body of POST /api/v1/reports/cash-close/email. */
@Serializable
data class CashCloseEmailRequestDto(
    val dto: TicketDataDto,
    val email: String,
    val comment: String? = null,
)
