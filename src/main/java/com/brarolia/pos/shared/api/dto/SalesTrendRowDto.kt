/*
 * One serializable point of a sales trend, keyed by a period string.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesTrendRowDto(
    val period: String,
    val salesCount: Int,
    val totalCents: Long,
    val avgTicketCents: Long,
)
