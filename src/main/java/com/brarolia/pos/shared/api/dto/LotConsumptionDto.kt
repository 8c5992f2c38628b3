/*
 * A quantity consumed at unitCostCents that may link to a lot, movement or sale line; it travels
 * as the consumption member of InventoryLotEventPayloadDto.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LotConsumptionDto(
    val id: String,
    val lotId: String?,
    val productId: String,
    val movementId: String?,
    val saleId: String?,
    val saleItemId: String?,
    val quantity: Double,
    val unitCostCents: Long,
    val isEstimated: Boolean,
    val consumedAt: String,
)
