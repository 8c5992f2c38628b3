/*
 * Validation result for importId: per-row ImportRowResult entries, totals, and whether the plan's
 * product limit would be exceeded.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImportValidationResponse(
    val importId: String,
    val entityType: String,
    val totalRows: Int,
    val validRows: Int,
    val errorRows: Int,
    val wouldExceedLimit: Boolean,
    val currentProductCount: Int,
    val planLimit: Int,
    val rows: List<ImportRowResult>,
)
