/*
 * Price tier without an id, as sent in CreateProductRequest.priceTiers.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceTierInput(
    val minQuantity: Double,
    val maxQuantity: Double?,
    val pricePerUnit: Double,
)
