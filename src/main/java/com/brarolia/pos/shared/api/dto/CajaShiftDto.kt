package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A cash-drawer shift; money in cents, status OPEN or CLOSED. */
@Serializable
data class CajaShiftDto(
    val id: String,
    val branchId: String,
    val registerId: String,
    val businessDate: String,
    val cashierUserId: String,
    val cashierName: String,
    val openingFundCents: Long,
    val openedAt: String,
    val status: String,
    val closedAt: String? = null,
    val cashCloseId: String? = null,
)
