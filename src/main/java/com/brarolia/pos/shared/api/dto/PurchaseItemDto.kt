/*
 * Purchase line holding the expected quantity both in its own unit and in the base unit; the
 * received quantities default to 0.0 when the JSON omits them.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseItemDto(
    val id: String,
    val purchaseId: String,
    val productId: String,
    val productName: String?,
    val sku: String?,
    val expectedQuantity: Double,
    val unit: String,
    val baseUnit: String,
    val quantityExpectedBase: Double,
    val unitCostCents: Long,
    val lineTotalCents: Long,
    val status: String,
    val receivedQuantity: Double = 0.0,
    val quantityReceivedBase: Double = 0.0,
)
