/*
 * Headline figures for the period from periodFrom to periodTo; every money amount is in cents as a
 * Long, and every count is an Int.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class OperationalKpisDto(
    val salesTotalCents: Long,
    val saleCount: Int,
    val avgTicketCents: Long,
    val refundsCents: Long,
    val activeProductCount: Int,
    val lowStockCount: Int,
    val inventoryValueCents: Long,
    val purchasesTotalCents: Long,
    val periodFrom: String,
    val periodTo: String,
)
