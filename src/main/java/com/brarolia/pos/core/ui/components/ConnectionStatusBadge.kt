package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette

/** Connection state shown by [showConnectionStatus]. */
enum class ConnectionStatus { Online, Offline, Syncing }

/** A coloured dot and the name of the connection state. */
@Composable
fun showConnectionStatus(type: ConnectionStatus, modifier: Modifier = Modifier) {
    val (dot, label, color) = when (type) {
        ConnectionStatus.Online -> Triple(EnaroPalette.Success, "En línea", EnaroPalette.SuccessText)
        ConnectionStatus.Offline -> Triple(EnaroPalette.Danger, "Sin conexión", EnaroPalette.DangerText)
        ConnectionStatus.Syncing -> Triple(EnaroPalette.Info, "Sincronizando", EnaroPalette.InfoText)
    }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).background(dot, CircleShape))
        Text(label, color = color, fontSize = 12.sp)
    }
}
