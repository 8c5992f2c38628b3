/*
 * Receipt line sent by the client; unlike ReceptionItemDto, its unitCostCents is required, and it
 * adds transferId and invoiceFolio.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionItemRequest(
    val purchaseItemId: String,
    val productId: String,
    val quantity: Double,
    val unit: String,
    val quantityBase: Double,
    val unitCostCents: Long,
    val transferId: String,
    val invoiceFolio: String,
)
