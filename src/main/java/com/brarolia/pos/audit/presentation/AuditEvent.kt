/*
 * Requests the audit view model turns into a fetch of one audit log page.
 */
package com.brarolia.pos.audit.presentation

sealed class AuditEvent {

    data class Load(
        val page: Int = 0,
        val userId: String? = null,
        val action: String? = null,
        val entityType: String? = null
    ) : AuditEvent()

    /**
     * Holds no filters, because the ones from the last loaded page are reused.
     */
    data class ChangePage(val page: Int) : AuditEvent()

    data class ApplyFilters(
        val userId: String? = null,
        val action: String? = null,
        val entityType: String? = null
    ) : AuditEvent()
}
