package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductActiveLotDto(
    val productId: String,
    /** Null when the product's active lot was cleared. */
    val lotId: String?,
    val setAt: String,
    val setByUserId: String? = null,
    val sourceRef: String? = null,
    val serverUpdatedAt: String? = null,
)
