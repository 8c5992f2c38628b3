/*
 * Draws the event at a list index as a card that is marked selected when its id equals selectedId,
 * with a click action bound to that event.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.AuditEventDto

class AuditEventRowWithSelection(
    private val items: List<AuditEventDto>,
    private val selectedId: String?,
    private val onSelect: (AuditEventDto) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        val selected = event.id == selectedId
        // The keyed remember keeps the same action until onSelect or the event changes.
        AuditEventCard(
            event = event,
            selected = selected,
            onClick = remember(onSelect, event) { AuditEventClickAction(onSelect, event) },
        )
    }
}
