/*
 * One event family in a day manifest, with its count, total and event ids.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ManifestFamilyDto(
    val familyName: String,
    val eventCount: Int,
    val total: Long,
    val eventIds: List<String>,
)
