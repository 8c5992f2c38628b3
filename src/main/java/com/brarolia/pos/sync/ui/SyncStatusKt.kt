/*
 * Renders a SyncState either as a full-width status card or as a compact tappable icon chip. Both
 * composables emit nothing when visibility is Oculto, take their tint from statusColors (keyed on
 * visibility) and their icon from statusIcon (keyed on mode). The card adds the title, an optional
 * subtitle, a refresh action wired to onSync, an optional dismiss action and a card-wide click for
 * details. The chip shows only the icon and calls onSync when tapped.
 */
package com.brarolia.pos.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.sync.ui.SyncStatus.StatusVisibility
import com.brarolia.pos.sync.ui.SyncStatus.SyncMode
import com.brarolia.pos.sync.ui.SyncStatus.SyncState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Sync

/**
 * Returns the background color first and the foreground color second. Atencion gets the warning
 * pair and Activo the info pair; every other visibility falls back to Ice on Steel.
 */
private fun statusColors(visibility: StatusVisibility): Pair<Color, Color> = when (visibility) {
    StatusVisibility.Atencion -> PosPalette.WarningBg to PosPalette.WarningText
    StatusVisibility.Activo -> PosPalette.InfoBg to PosPalette.InfoText
    else -> PosPalette.Ice to PosPalette.Steel
}

/** Maps a sync mode to its status icon. */
private fun statusIcon(mode: SyncMode): ImageVector = when (mode) {
    SyncMode.Sincronizando -> Icons.Outlined.Sync
    // These four modes share the offline cloud icon, and any mode not listed here gets CloudDone.
    SyncMode.SinConexion, SyncMode.Atorado, SyncMode.Viejo, SyncMode.Atrasado -> Icons.Outlined.CloudOff
    else -> Icons.Outlined.CloudDone
}

@Composable
fun SyncStatusCard(
    state: SyncState,
    onSync: () -> Unit,
    onDismiss: (() -> Unit)?,
    onDetails: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Returning before any layout means a hidden state takes up no space at all.
    if (state.visibility == StatusVisibility.Oculto) return
    val (bg, fg) = statusColors(state.visibility)
    val icon = statusIcon(state.mode)
    // The card only opens the details when the state has any.
    val onCardClick = if (state.hasDetails) onDetails else null
    // Background and clickable come before padding, so both the colored area and the touch area
    // include the 16 by 8 dp padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg)
            .then(if (onCardClick != null) Modifier.clickable(onClick = onCardClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative; the title text beside it carries the same state.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = fg)
        // Weight 1 gives the text the leftover width, which pushes the action icons to the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text(state.title, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
            val subtitle = state.subtitle
            // Copying subtitle into a local value lets the null check smart-cast it.
            if (subtitle != null) Text(subtitle, color = fg, fontSize = 12.sp, lineHeight = 16.sp)
        }
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Actualizar",
            modifier = Modifier.clickable(onClick = onSync).padding(4.dp).size(18.dp),
            tint = fg,
        )
        // Passing a null onDismiss removes the close button entirely.
        if (onDismiss != null) {
            Icon(
                Icons.Default.Close,
                contentDescription = "Ocultar el estado de sincronización",
                modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp).size(16.dp),
                tint = fg,
            )
        }
    }
}

@Composable
fun SyncStatusChip(
    state: SyncState,
    onSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (state.visibility == StatusVisibility.Oculto) return
    // The chip has no background, so only the foreground color is used.
    val (_, fg) = statusColors(state.visibility)
    val icon = statusIcon(state.mode)
    // The title is exposed as the content description, so the state is not conveyed by color alone.
    Icon(
        icon,
        contentDescription = state.title,
        modifier = modifier
            .clickable(onClick = onSync)
            .padding(8.dp)
            .size(20.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = state.title
            },
        tint = fg,
    )
}
