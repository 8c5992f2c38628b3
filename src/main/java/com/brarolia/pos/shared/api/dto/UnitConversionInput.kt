/*
 * Serializable conversion to create: from unit, to unit and factor, with no id.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UnitConversionInput(
    val fromUnit: String,
    val toUnit: String,
    val factor: Double,
)
