/*
 * Shows at most one sync-version warning card near the bottom of its container. SyncStatusBanner
 * gets the signals object from Koin, reads its upgradeRequired and syncOutdated state flows as
 * Compose state, and combines them with a local dismissal flag. SyncWarningBanner turns those
 * booleans into either an error card, a warning card or nothing. AlertCard draws the chosen card,
 * and adds a close button only when a dismiss callback is given.
 */
package com.brarolia.pos.sync.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.session.UpdateSignals as SyncVersionSignals
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import org.koin.compose.koinInject

/**
 * Sync version banner. Shows a persistent notice when this device must be updated
 * to keep syncing, or a dismiss-able notice when a newer version is available.
 */
@Composable
fun SyncStatusBanner() {
    val signals = koinInject<SyncVersionSignals>()
    val upgradeRequired by signals.upgradeRequired.collectAsState()
    val updateAvailable by signals.syncOutdated.collectAsState()
    // The flag is held with remember, so it is cleared only when this composable leaves
    // composition. If syncOutdated goes false and then true again while the banner stays composed,
    // the warning remains hidden.
    var updateDismissed by remember { mutableStateOf(false) }

    // Example: upgradeRequired false, syncOutdated true, not dismissed gives updateAvailable true
    // and shows the warning card. Tapping close sets the flag, the expression turns false, and the
    // else branch draws nothing.
    SyncWarningBanner(
        upgradeRequired = upgradeRequired,
        updateAvailable = updateAvailable && !updateDismissed,
        onDismiss = { updateDismissed = true },
    )
}

/**
 * At most one banner: a required upgrade (no dismiss) wins over an available
 * update (dismiss-able).
 */
@Composable
private fun SyncWarningBanner(
    upgradeRequired: Boolean,
    updateAvailable: Boolean,
    onDismiss: () -> Unit,
) = when {
    // This branch is checked first, so when both signals are true the error card wins. It passes
    // no dismiss callback, and the dismissal flag cannot hide it.
    upgradeRequired -> AlertCard(
        message = "Este equipo dejó de sincronizar con la nube: actualiza " +
            "ENARO. Tus ventas siguen funcionando y se guardan aquí; subirán " +
            "solas al actualizar.",
        icon = Icons.Rounded.Warning, bg = PosPalette.errorBg,
        border = PosPalette.error, fg = PosPalette.errorText,
        onDismiss = null,
    )
    updateAvailable -> AlertCard(
        message = "Hay una versión más reciente de ENARO. Actualízala pronto " +
            "para no perder la sincronización.",
        icon = Icons.Rounded.SystemUpdate, bg = PosPalette.warningBg,
        border = PosPalette.warning, fg = PosPalette.warningText,
        onDismiss = onDismiss,
    )
    // no banner
    else -> Unit
}

/** Rounded, bordered card with an icon and a message; shows a close button when [onDismiss] is set. */
@Composable
private fun AlertCard(
    message: String,
    icon: ImageVector,
    bg: Color,
    border: Color,
    fg: Color,
    onDismiss: (() -> Unit)?,
) {
    // The box fills the width with a 16dp margin and places the card at the bottom centre of
    // whatever height it is given.
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters here. The shadow comes before the clip so it is not cut off. The
        // clip comes before the background so the fill follows the 12dp corners. The border is
        // drawn over the fill, and the final padding is inner spacing. widthIn keeps the card at
        // 560dp or less on wide screens.
        Row(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .shadow(6.dp, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null description marks the icon as decorative, since the text carries the
            // message.
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = fg)
            // weight(1f) gives the text the space left after the icon and close button, so long
            // messages wrap instead of pushing the button off the card.
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                color = fg,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
            )
            // A null callback means no close button, which is how the required-upgrade card stays
            // persistent.
            if (onDismiss != null) {
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(24.dp),
                ) { Icon(Icons.Rounded.Close, "Descartar aviso", modifier = Modifier.size(16.dp), tint = fg) }
            }
        }
    }
}
