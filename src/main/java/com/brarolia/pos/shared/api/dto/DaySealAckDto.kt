package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Reply of POST /api/v1/day-seals; families lists the per-family counts the server holds. */
@Serializable
data class DaySealAckDto(
    val sealed: Boolean,
    val expectedCount: Int,
    val missingCount: Int,
    val sealedAt: String? = null,
    val verifiedAt: String? = null,
    val families: List<Family> = emptyList(),
) {
    @Serializable
    data class Family(
        val family: String,
        val expected: Int,
        val present: Int,
    )
}
