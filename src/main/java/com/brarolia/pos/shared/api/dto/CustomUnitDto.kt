package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A custom unit worth [factor] of [baseUnit]. */
@Serializable
data class CustomUnitDto(
    val id: String,
    val name: String,
    val baseUnit: String,
    val factor: Double,
    val active: Boolean,
)
