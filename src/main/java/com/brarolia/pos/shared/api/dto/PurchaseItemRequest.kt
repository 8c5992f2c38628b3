/*
 * Purchase line sent by the client: PurchaseItemDto without purchaseId, status or received
 * quantities, and with an id chosen by the caller.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseItemRequest(
    val id: String,
    val productId: String,
    val productName: String?,
    val sku: String?,
    val expectedQuantity: Double,
    val unit: String,
    val baseUnit: String,
    val quantityExpectedBase: Double,
    val unitCostCents: Long,
    val lineTotalCents: Long,
)
