/*
 * Payload naming the product to delete, wrapped by ProductDeletedEventEnvelopeDto.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductDeletePayloadDto(
    val productId: String,
)
