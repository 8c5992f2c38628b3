/*
 * Draws one centered state screen. The level picks both the tile colour and the icon tint, and it
 * also sets the default for the offline banner. Each optional EnaroStateCta becomes a PosButton,
 * with a fixed style for each slot. Every block is laid out top to bottom in one Column, with
 * fixed spacers between them.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography

/** Kind of empty state drawn by [StatusBanner]. */
enum class AlertLevel { Empty, SearchEmpty, Error }

/**
 * Estados Empty/Error/Search-empty: icono 40 @ tint sobre un recuadro redondeado de 84
 * (fondo ice, o dangerBg si [level] es [AlertLevel.Error]), título body + mensaje label
 * y hasta 2 acciones apiladas y centradas. Si [isOffline] está activo, muestra el banner de
 * conexión debajo del mensaje y encima de las acciones.
 */
@Composable
fun StatusBanner(
    icon: ImageVector,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    level: AlertLevel = AlertLevel.Empty,
    action: EnaroStateCta? = null,
    secondaryAction: EnaroStateCta? = null,
    isOffline: Boolean = level == AlertLevel.Error
) {
    // Only Error changes the tile background. Empty and SearchEmpty both use ice and differ only
    // by the icon tint chosen below.
    val bgColor = if (level == AlertLevel.Error) EnaroPalette.dangerBg else EnaroPalette.ice
    // This `when` covers every AlertLevel with no else branch, so adding a new enum value will not
    // compile until it gets a tint here.
    val iconColor = when (level) {
        AlertLevel.Error -> EnaroPalette.danger
        AlertLevel.SearchEmpty -> EnaroPalette.steel
        AlertLevel.Empty -> EnaroPalette.primary
    }

    // The caller's modifier is applied first, so its constraints act before fillMaxWidth and the
    // 24/32 dp padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The clip comes before the background, so the fill stays inside the 24 dp rounded
        // corners. In the reverse order the colour would be painted as a square.
        Box(
            modifier = Modifier
                .size(84.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(bgColor),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription marks the icon as decorative, leaving the title and
            // message as the readable content.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = iconColor
            )
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = title,
            style = EnaroTypography.getBodyTextStyle(),
            color = EnaroPalette.carbon,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(6.dp))
        // The 280 dp cap makes long messages wrap into a narrow centered block instead of spanning
        // a wide screen.
        Text(
            text = message,
            modifier = Modifier.widthIn(max = 280.dp),
            style = EnaroTypography.getLabelTextStyle().copy(color = EnaroPalette.steel),
            textAlign = TextAlign.Center
        )

        // The default ties this to the level. For example, level = Error with no isOffline
        // argument shows the banner, so callers must pass false to hide it.
        if (isOffline) {
            Spacer(Modifier.height(14.dp))
            showConnectionStatus(
                type = ConnectionStatus.Offline
            )
        }

        // The 20 dp spacer and the button column are only emitted when at least one action exists,
        // so there is no trailing gap otherwise.
        if (action != null || secondaryAction != null) {
            Spacer(Modifier.height(20.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (action != null) {
                    PosButton(
                        text = action.label,
                        onClick = action.onClick,
                        style = ButtonStyle.Primary
                    )
                }

                // A secondaryAction given alone still renders in Secondary style. It is not
                // promoted to Primary.
                if (secondaryAction != null) {
                    PosButton(
                        text = secondaryAction.label,
                        onClick = secondaryAction.onClick,
                        style = ButtonStyle.Secondary
                    )
                }
            }
        }
    }
}
