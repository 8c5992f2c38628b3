package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Body of POST /api/v1/day-seals: what this register holds for one business day. */
@Serializable
data class DayManifestDto(
    val businessDate: String,
    val branchId: String,
    val registerId: String,
    val deviceId: String,
    val createdAt: String,
    val families: List<ManifestFamilyDto>,
)
