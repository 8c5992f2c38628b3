/*
 * Wraps a callback and one audit event into a no-argument action that forwards that event.
 */
package com.brarolia.pos.audit.ui

import com.brarolia.pos.shared.api.dto.AuditEventDto

internal class AuditEventClickAction(
    private val onClick: (AuditEventDto) -> Unit,
    private val event: AuditEventDto,
) : () -> Unit {
    override fun invoke() {
        onClick(event)
    }
}
