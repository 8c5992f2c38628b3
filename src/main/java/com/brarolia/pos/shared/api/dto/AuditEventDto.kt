package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** One audit-log entry; the data snapshots are raw JSON text. */
@Serializable
data class AuditEventDto(
    val id: String,
    val userName: String,
    val action: String,
    val entityType: String,
    val beforeData: String? = null,
    val afterData: String? = null,
    val ipAddress: String? = null,
    val createdAt: String,
)
