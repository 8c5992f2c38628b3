/*
 * Draws the event at a given list index as a row whose delete action forwards that event to
 * onDelete.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.AuditEventDto

class AuditEventRowWithoutSelection(
    private val items: List<AuditEventDto>,
    private val onDelete: (AuditEventDto) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val event = items[index]
        // remember keeps one action for each pair of onDelete and event.
        AuditEventRow(
            event = event,
            onDelete = remember(onDelete, event) { AuditEventDeleteAction(onDelete, event) },
        )
    }
}
