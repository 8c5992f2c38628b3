/*
 * Serializable headline sales figures for a date range, with money in cents; the top product and
 * top category may be null.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesKpisDto(
    val totalCents: Long,
    val saleCount: Int,
    val averageTicketCents: Long,
    val refundsCents: Long,
    val topProductName: String?,
    val topCategoryName: String?,
    val dateFrom: String,
    val dateTo: String,
)
