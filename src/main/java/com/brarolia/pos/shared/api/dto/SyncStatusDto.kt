package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SyncStatusDto(
    /** Catalog version; a change means the catalog must be pulled again. */
    val version: String,
)
