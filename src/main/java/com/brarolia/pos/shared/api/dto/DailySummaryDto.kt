package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** One day (yyyy-MM-dd) of the operations summary; money in cents. */
@Serializable
data class DailySummaryDto(
    val date: String,
    val salesTotalCents: Long,
    val salesCount: Int,
    val purchasesTotalCents: Long,
    val movementsCount: Int,
)
