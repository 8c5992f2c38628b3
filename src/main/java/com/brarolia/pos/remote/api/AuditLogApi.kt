/*
 * Declares a paged audit-log query whose optional user, action and entity-type filters default to
 * null.
 */
package com.brarolia.pos.remote.api

import com.brarolia.pos.shared.api.dto.AuditEventDto
import com.brarolia.pos.shared.api.dto.PagedResponse

interface AuditLogApi {
    suspend fun getAuditLog(
        page: Int,
        size: Int,
        userId: String? = null,
        action: String? = null,
        entityType: String? = null,
    ): Result<PagedResponse<AuditEventDto>>
}
