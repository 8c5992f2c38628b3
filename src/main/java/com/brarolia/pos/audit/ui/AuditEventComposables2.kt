/*
 * Holds the cell renderers for audit-event rows. Each value is a composable lambda that takes one
 * AuditEventDto and draws a single field, so a table can store and invoke it per row. The text
 * cells differ only in the field they read and the palette color applied to a theme style.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.AuditEventDto

// ── COMPOSABLE LAMBDA RENDERERS ──────────────────────────────────────────────

object AuditEventComposables {

    /**
     * The raw createdAt value goes through formatTimestamp before display.
     */
    val createdAtLambda: @Composable (AuditEventDto) -> Unit = { event ->
        Text(
            text = formatTimestamp(event.createdAt),
            style = PosTypography.button.copy(color = PosPalette.Steel),
        )
    }

    val userNameLambda: @Composable (AuditEventDto) -> Unit = { event ->
        Text(
            text = event.userName,
            style = PosTypography.caption.copy(color = PosPalette.Ink),
        )
    }

    /**
     * The action is drawn as an AuditActionChip rather than plain text.
     */
    val actionLambda: @Composable (AuditEventDto) -> Unit = { event ->
        AuditActionChip(event.action)
    }

    val entityTypeLambda: @Composable (AuditEventDto) -> Unit = { event ->
        Text(
            text = event.entityType,
            style = PosTypography.label.copy(color = PosPalette.Steel),
        )
    }
}
