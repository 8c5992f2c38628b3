/*
 * Screen states the audit view model publishes while a fetch runs, after a page arrives, or after
 * a failure.
 */
package com.brarolia.pos.audit.presentation

import com.brarolia.pos.shared.api.dto.AuditEventDto

sealed class AuditState {
    data object Loading : AuditState()

    /**
     * Keeps the filters that produced this page so page changes can repeat them.
     */
    data class Loaded(
        val entries: List<AuditEventDto>,
        val totalPages: Int,
        val page: Int,
        val selectedUserId: String? = null,
        val selectedAction: String? = null,
        val selectedEntityType: String? = null
    ) : AuditState()

    data class Error(val message: String) : AuditState()
}
