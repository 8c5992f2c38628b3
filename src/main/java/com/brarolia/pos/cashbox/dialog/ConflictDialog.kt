package com.brarolia.pos.cashbox.dialog

import androidx.compose.material.icons.filled.Devices
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.auth.api.CashboxMode
import com.brarolia.pos.cart.ClaimController
import com.brarolia.pos.cart.ClaimState
import com.brarolia.pos.cart.SessionAction
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.ConnectivityObserver
import org.koin.compose.koinInject

/**
 * Diálogo de conflicto cuando la caja o el monitoreo ya están activos en otro equipo.
 *
 * En modo [CashboxMode.CAJA] ofrece dos acciones [PosButton]: usar la caja en
 * este equipo (Primary) o cancelar (Ghost). En el otro modo solo muestra
 * "Entendido", que descarta el diálogo.
 *
 * @param mode Tipo de recurso en conflicto (caja o monitor).
 * @param presentingDeviceName Nombre legible del equipo que tiene la sesión activa.
 *   Si está en blanco se muestra "otro equipo".
 * @param onConfirm Acción principal en modo [CashboxMode.CAJA].
 * @param onDismiss Cancelar, "Entendido" o descartar el diálogo.
 */
@Composable
fun ConflictDialog(
    mode: CashboxMode,
    presentingDeviceName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Cubre la cadena vacía y la que solo tiene espacios.
    val deviceName = presentingDeviceName.ifBlank { "otro equipo" }
    // Every mode other than CAJA is treated as monitoring. This one flag picks the buttons, the
    // title and the body text.
    val isCashbox = mode == CashboxMode.CAJA

    // Tapping outside or pressing back calls onDismiss, the same as Cancel. onConfirm fires only
    // from the primary button in CAJA mode.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (isCashbox) {
                PosButton(
                    text = "Usar la caja en este equipo",
                    onClick = onConfirm,
                    style = ButtonStyle.Primary
                )
            } else {
                // In monitoring mode the primary button only closes the dialog, so onConfirm is
                // never called.
                PosButton(
                    text = "Entendido",
                    onClick = onDismiss,
                    style = ButtonStyle.Primary
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        dismissButton = {
            if (isCashbox) {
                PosButton(
                    text = "Cancelar",
                    onClick = onDismiss,
                    style = ButtonStyle.Ghost
                )
            }
            // Fuera del modo CAJA no hay botón de cancelar.
        },
        title = {
            MessageBanner(
                message = if (isCashbox) "La caja está en otro equipo"
                          else "Monitoreo activo en otro equipo",
                icon = Icons.Default.Devices,
                severity = Severity.Warning
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A blank name has already become "otro equipo", so the quotes never wrap an empty
                // string.
                Text(
                    text = if (isCashbox)
                        "Ya hay una caja en uso en “$deviceName”. Tu plan permite una sola caja a la vez."
                    else
                        "Ya hay un monitoreo activo en “$deviceName”. Tu plan permite un solo monitor a la vez.",
                    style = PosTypography.caption.copy(color = PosPalette.BodyText)
                )
                // Shown in both modes, whatever the conflict.
                Text(
                    text = "Para usar varias cajas al mismo tiempo necesitarás el plan NEGOCIO (próximamente).",
                    style = PosTypography.label.copy(color = PosPalette.BodyText)
                )
            }
        }
    )
}

/**
 * Claims this register for the screen that hosts it (the POS) while online and under CLOUD_SYNC, and
 * shows [ConflictDialog] when another PC holds it: "Usar la caja en este equipo" moves it here,
 * cancelling leaves the POS through [onExit].
 */
@Composable
fun RegisterClaimHost(
    onExit: () -> Unit,
    claimController: ClaimController = koinInject(),
    licenseProvider: LicenseProvider = koinInject(),
    connectivity: ConnectivityObserver = koinInject(),
) {
    val online by connectivity.online.collectAsState()
    val state by claimController.claimStateFlow.collectAsState()
    val exit by rememberUpdatedState(onExit)
    LaunchedEffect(online) {
        claimController.dispatch(SessionAction.Claim(online, licenseProvider.hasFeature(Feature.CLOUD_SYNC)))
    }
    LaunchedEffect(claimController) { claimController.commandFlow.collect { exit() } }
    (state as? ClaimState.Conflict)?.let { conflict ->
        ConflictDialog(
            CashboxMode.CAJA,
            conflict.activeDeviceLabel,
            onConfirm = { claimController.dispatch(SessionAction.MoveHere) },
            onDismiss = { claimController.dispatch(SessionAction.Cancel) },
        )
    }
}
