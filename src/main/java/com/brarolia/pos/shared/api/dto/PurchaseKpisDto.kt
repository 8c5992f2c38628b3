/*
 * Purchase figures for dateFrom to dateTo: cost in cents, units, turnover and shortages.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseKpisDto(
    val totalCostCents: Long,
    val totalUnits: Double,
    val avgTurnoverRate: Double,
    val shortageCount: Int,
    val dateFrom: String,
    val dateTo: String,
)
