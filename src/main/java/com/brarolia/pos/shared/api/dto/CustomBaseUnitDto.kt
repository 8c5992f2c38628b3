/*
 * A named custom base unit with an active flag, wrapped by CUSTOM_BASE_UNIT_UPSERTED envelopes.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CustomBaseUnitDto(
    val id: String,
    val name: String,
    val active: Boolean,
)
