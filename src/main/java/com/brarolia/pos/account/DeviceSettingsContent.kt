/*
 * Holds Compose fragments for the device settings screen as stored composable lambdas, so callers
 * can drop them into slots such as dialog titles, dialog bodies, a screen body or row actions.
 * Nothing here keeps state. Each lambda only emits Spanish text and layout. The device screen
 * resolves DeviceCode through Koin when it is composed, so that binding must be registered before
 * the screen is shown.
 */
package com.brarolia.pos.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.binding.DeviceCode
import com.brarolia.pos.core.ui.components.LimitInfoCard
import com.brarolia.pos.core.ui.components.ProBadge
import com.brarolia.pos.core.theme.EnaroPalette
import org.koin.compose.koinInject

internal object DeviceSettingsContent {
    val logoutDialog: @Composable () -> Unit = {
        Text("¿Cerrar sesión?", fontWeight = FontWeight.SemiBold)
    }

    /**
     * Body text for the logout flow: nothing on this device is erased, but signing back in needs
     * internet because login happens online.
     */
    val wipeWarningDialog: @Composable () -> Unit = {
        Text(
            "No se borrará nada de este equipo. Eso sí: para volver a entrar necesitarás conexión " +
                "a internet (el inicio de sesión es en línea).",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    val unlinkDialog: @Composable () -> Unit = {
        Text("¿Desvincular este equipo?", fontWeight = FontWeight.SemiBold)
    }

    val deviceScreen: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The title's weight(1f) takes all leftover width, which pushes the "+ Nueva caja"
            // group to the right edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Cajas",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "+ Nueva caja",
                        color = EnaroPalette.Steel,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Sits beside the label to mark adding another register as a paid feature.
                    ProBadge()
                }
            }
            Spacer(Modifier.height(12.dp))
            // The current row is the device this app runs on
            val deviceCode = koinInject<DeviceCode>()
            // With a code of X1 this renders "X1 — este equipo (activa)".
            Text(
                "${deviceCode.code} — este equipo (activa)",
                color = EnaroPalette.Steel,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Upsell card shown under the single active register, pointing to the plan that allows
            // several registers sharing one inventory.
            LimitInfoCard(
                icon = "🖥️",
                title = "¿Necesitas una segunda caja?",
                message = "Con el Plan Negocio operas varias cajas simultáneamente desde distintas " +
                    "computadoras o tablets, todas con el mismo inventario.",
                ctaText = "Ver Plan Negocio",
                onAction = {},
            )
        }
    }

    /**
     * The RowScope receiver means this can only be invoked where a Row scope is supplied.
     */
    val editRowAction: @Composable RowScope.() -> Unit = {
        Text("Editar")
    }

    val removeRowAction: @Composable RowScope.() -> Unit = {
        Text("Quitar")
    }

    /**
     * Shows the same label as editRowAction but is kept as a separate value.
     */
    val editActionAlt: @Composable RowScope.() -> Unit = {
        Text("Editar")
    }

    val removeActionAlt: @Composable RowScope.() -> Unit = {
        Text("Quitar")
    }
}
