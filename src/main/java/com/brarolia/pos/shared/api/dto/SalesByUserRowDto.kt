/*
 * One serializable row of sales per user: count, total in cents, average ticket and an optional
 * top product.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SalesByUserRowDto(
    val userId: String,
    val userName: String,
    val salesCount: Int,
    val totalCents: Long,
    val avgTicketCents: Long,
    val topProduct: String?,
)
