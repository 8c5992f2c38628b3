package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A day seal as pulled from the server. */
@Serializable
data class DaySealDto(
    val businessDate: String,
    val registerId: String,
    val branchId: String,
    val closeId: String,
    val sealed: Boolean,
    val sealedAt: String? = null,
    val verifiedAt: String? = null,
    val documentsExpected: Long,
    val documentsPresent: Long,
    val updatedAt: String,
)
