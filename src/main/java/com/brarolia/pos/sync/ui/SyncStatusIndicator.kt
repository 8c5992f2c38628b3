package com.brarolia.pos.sync.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ConnectionStatus
import com.brarolia.pos.core.ui.components.showConnectionStatus
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.sync.ui.SyncStatus.StatusVisibility
import com.brarolia.pos.sync.ui.SyncStatus.SyncMode
import com.brarolia.pos.sync.ui.SyncStatus.SyncState

/*
 * Draws sync state read from syncStatusLocal. Both functions draw nothing when that value is null or
 * its visibility is Oculto.
 */

/**
 * The default value is null, so neither indicator renders unless a SyncState is provided.
 */
val syncStatusLocal = compositionLocalOf<SyncState?> { null }

@Composable
fun showSyncStatus(modifier: Modifier = Modifier) {
    // Sin estado visible no se dibuja nada.
    val status = toStatus(syncStatusLocal.current) ?: return
    showConnectionStatus(status, modifier)
}

/**
 * Null or Oculto gives null. Sincronizando maps to Syncing, SinConexion to Offline, and any
 * other mode to Online.
 */
fun toStatus(state: SyncState?): ConnectionStatus? {
    if (state == null || state.visibility == StatusVisibility.Oculto) return null
    return when (state.mode) {
        SyncMode.Sincronizando -> ConnectionStatus.Syncing
        SyncMode.SinConexion -> ConnectionStatus.Offline
        else -> ConnectionStatus.Online
    }
}

@Composable
fun showSyncDetails(modifier: Modifier = Modifier) {
    val syncState = syncStatusLocal.current
    // Details show only for a visible state whose mode is not Sincronizando.
    if (syncState == null || syncState.visibility == StatusVisibility.Oculto || syncState.mode == SyncMode.Sincronizando) return
    // Atencion picks the warning colour and any other visibility picks steel. The icon and
    // the text share this colour.
    val color = if (syncState.visibility == StatusVisibility.Atencion) PosPalette.WarningText else PosPalette.Steel
    // Fila con icono y texto del estado.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(syncState.title, color = color, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
