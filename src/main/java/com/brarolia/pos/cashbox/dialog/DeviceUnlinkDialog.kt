/*
 * Shows a warning dialog before this device switches to another business, with a checkbox the user
 * must tick before the destructive option is enabled. The local confirmed flag starts false and is
 * changed only by the checkbox; it is passed to DualButton as primaryEnabled. Both the Cancel
 * button and dismissing the dialog call onCancel. The dialog deletes nothing itself: it only
 * reports the choice through onConfirm or onCancel.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography

/**
 * Diálogo de desvinculación sin plan NEGOCIO. Advertencia clara + check de
 * confirmación.
 */
@Composable
fun DeviceUnlinkDialog(
    deviceName: String,
    businessName: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // remember keeps the flag across recompositions, but not across a configuration change or a
    // fresh entry into composition, so the box starts unticked again in those cases.
    var confirmed by remember { mutableStateOf(false) }
    // Routing dismissal to onCancel makes a back press or an outside tap count as cancelling,
    // never as confirming.
    AlertDialog(

        onDismissRequest = onCancel,
        confirmButton = {
            DualButton(
                primaryText = "Desvincular y continuar",
                onPrimary = onConfirm,
                secondaryText = "Cancelar",
                onSecondary = onCancel,
                primaryEnabled = confirmed,
                primaryStyle = ButtonStyle.Danger,
                secondaryStyle = ButtonStyle.Ghost
            )
        },
        modifier = Modifier.fillMaxWidth(),
        title = { Text(text = "Cambiar de negocio") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // deviceName appears in quotes as the business the device is currently linked to,
                // and businessName as the one being switched to.
                Text(
                    text = "Este equipo está vinculado al negocio “$deviceName”. Para gestionar varios negocios necesitarás el plan NEGOCIO (próximamente).",
                    style = AppTypography.getHeadlineTextStyle().copy(color = AppPalette.Primary)
                )

                // The warning names every kind of local data that will be erased.
                Text(
                    text = "Si continúas con “$businessName”, se borrarán TODOS los datos locales de “$deviceName”: ventas, inventario, catálogo, compras y configuración del ticket. Esta acción no se puede deshacer.",
                    style = AppTypography.getCaptionTextStyle().copy(color = AppPalette.Danger)
                )

                Spacer(modifier = Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unticking sets the flag back to false, which disables the confirm button
                    // again.
                    Checkbox(
                        checked = confirmed,
                        onCheckedChange = { confirmed = it })
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = "Entiendo que se borrarán los datos de este equipo",
                        style = AppTypography.getCaptionTextStyle().copy(color = AppPalette.Primary)
                    )
                }
            }
        },
    )
}
