package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Stock validation policy of the tenant, with per-product overrides. */
@Serializable
data class StockPolicyDto(
    val policy: String,
    val overrides: List<Override> = emptyList(),
) {
    @Serializable
    data class Override(
        val productId: String,
        val policy: String,
    )
}
