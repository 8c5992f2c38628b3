/*
 * Amount received for one purchase line, in its own unit and the base unit, with an optional cost.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionItemDto(
    val purchaseItemId: String,
    val productId: String,
    val productName: String?,
    val receivedQuantity: Double,
    val unit: String,
    val quantityBase: Double,
    val unitCostCents: Long?,
)
