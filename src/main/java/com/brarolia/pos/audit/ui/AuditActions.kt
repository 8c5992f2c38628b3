/*
 * Maps audit action codes to Spanish labels and status tones, and draws the chip, icon badge and
 * list card for one audit entry. labelFor looks codes up in auditActionOptions. severityFor
 * classifies a code by exact match, suffix or prefix. AuditActionChip combines both, and
 * AuditEventCard places that chip at the end of a row, beside the entry's entity type and time.
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.dto.AuditEventDto

/** Actions the backend records, with their labels; null stands for "all actions" in the filter. */
internal val auditActionOptions: List<Pair<String?, String>> = listOf(
    null to "Todas las acciones",
    "TENANT_REGISTERED" to "Negocio registrado",
    "LOGIN" to "Inicio de sesión",
    "LOGIN_FAILED" to "Inicio de sesión fallido",
    "LOGOUT" to "Cierre de sesión",
    "USER_CREATED" to "Usuario creado",
    "USER_UPDATED" to "Usuario actualizado",
    "ROLE_CREATED" to "Rol creado",
    "ROLE_UPDATED" to "Rol actualizado",
    "ROLE_DELETED" to "Rol eliminado",
)

/** Spanish label of an action; an action not in the list is shown as sent. */
internal fun labelFor(action: String): String = auditActionOptions.firstOrNull { it.first == action }?.second ?: action

/**
 * Branches are checked in order, so LOGIN_FAILED becomes Error before the LOG prefix could make it
 * Info. For example, ROLE_DELETED gives Error, USER_CREATED gives Success, ROLE_UPDATED gives
 * Warning, LOGOUT gives Info, and any other code gives Neutral.
 */
internal fun severityFor(action: String): StatusTone = when {
    action == "LOGIN_FAILED" || action.endsWith("_DELETED") -> StatusTone.Error
    action.endsWith("_CREATED") || action == "TENANT_REGISTERED" -> StatusTone.Success
    action.endsWith("_UPDATED") -> StatusTone.Warning
    // Only LOGIN and LOGOUT from the list reach this branch, since LOGIN_FAILED was taken by the
    // first one.
    action.startsWith("LOG") -> StatusTone.Info
    else -> StatusTone.Neutral
}

@Composable
internal fun AuditActionChip(action: String) = StatusChip(labelFor(action), severityFor(action))

/**
 * Every action gets the same History icon; the action only supplies the content description.
 */
@Composable
internal fun ActionBadge(action: String, size: Dp) {
    Box(
        Modifier.size(size).background(PosPalette.SidebarDivider, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.History, contentDescription = labelFor(action), tint = PosPalette.IconTint)
    }
}

/** One audit entry in a list: action chip, who, on what and when. */
@Composable
internal fun AuditEventCard(event: AuditEventDto, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so taps on the 12dp padding count too; the outline turns
    // Primary while the entry is selected.
    Row(
        Modifier
            .fillMaxWidth()
            .border(1.dp, if (selected) PosPalette.Primary else PosPalette.Border, RoundedCornerShape(10.dp))
            .background(PosPalette.White, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column the remaining width, which keeps the chip at the end of
        // the row.
        Column(Modifier.weight(1f)) {
            AuditEventComposables.userNameLambda(event)
            Text("${event.entityType} · ${formatTimestamp(event.createdAt)}", style = PosTypography.caption.copy(color = PosPalette.Steel))
        }
        AuditActionChip(event.action)
    }
}
