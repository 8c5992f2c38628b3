/*
 * Shows a modal dialog that walks the user through connecting a ticket printer of the given
 * PrinterType. PrinterSetup builds a PrinterSetupGuide holding a title, ordered steps and an
 * optional footnote, then passes it to InstructionSteps. InstructionSteps numbers the steps and
 * adds the footnote under a divider inside the dialog body. Both dismissing and confirming call
 * onClose, so the caller decides when the dialog stops being shown.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.shared.api.dto.PrinterType

/** Diálogo con la guía paso a paso para conectar la impresora de tickets según su tipo. */
@Composable
internal fun PrinterSetup(type: PrinterType, onClose: () -> Unit) {
    // Keyed on type, so the guide is rebuilt only when the printer type changes and recompositions
    // reuse the same instance.
    val guide = remember(type) {
        // This is a when expression over an enum, so it must be exhaustive: adding a PrinterType
        // value fails compilation here until it gets a guide.
        when (type) {
            // The USB guide adds a local printer by hand on an existing USB port with a generic
            // text-only driver. The name the user enters there is the one they later pick in the
            // app.
            PrinterType.USB -> PrinterSetupGuide(
                title = "Conecta tu impresora de tickets (USB)",
                steps = listOf(
                    "Presiona la tecla Windows y escribe \"impresoras\"; abre \"Impresoras y escaneres\".",
                    "Elige \"Agregar impresora\" y luego \"Agregar manualmente\" (o \"La impresora que quiero no esta en la lista\").",
                    "Marca \"Agregar una impresora local con configuración manual\".",
                    "En \"Usar un puerto existente\", elige el que empieza con USB (USB001, USB002...). Si aparecen varios, es el de tu impresora recien conectada.",
                    "Fabricante: \"Generic\"  ->  Impresora: \"Generic / Text Only\".",
                    "Ponle un nombre fácil de recordar (por ejemplo \"Tickets\" o \"Caja\"): con ese mismo nombre la vas a elegir aquí.",
                    "Termina el asistente, regresa a ENARO y pulsa \"Buscar impresoras\".",
                ),
                footnote = "El número del puerto USB (USB001, USB002...) cambia de una computadora a otra: elige el que empiece con USB. La impresora debe estar encendida y conectada.",
            )

            // The network guide relies on the printer sharing the computer's network and being
            // found by search or typed as IP:port.
            PrinterType.ETHERNET -> PrinterSetupGuide(
                title = "Conecta tu impresora de tickets (red)",
                steps = listOf(
                    "Conecta la impresora a la MISMA red (cable o Wi-Fi) que esta computadora.",
                    "Imprime su hoja de estado para ver su dirección IP (según el modelo, manten FEED al encender).",
                    "Aquí elige \"Ethernet\" y pulsa \"Buscar en la red\"; o escribe la IP con el puerto 9100 (ej: 192.168.1.100:9100).",
                    "Si la IP cambio, vuelve a pulsar \"Buscar en la red\" para reencontrarla.",
                ),
                footnote = "Recomendado: deja la impresora en DHCP y usa \"Buscar en la red\" para reencontrarla si cambia la IP.",
            )
        }
    }

    // AlertDialog has no visibility state of its own. It stays on screen until the caller stops
    // composing PrinterSetup in response to onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Entendido") } },
        title = { Text(text = guide.title, fontWeight = FontWeight.SemiBold) },
        text = { InstructionSteps(guide) },
    )
}

@Composable
private fun InstructionSteps(guide: PrinterSetupGuide) {
    // The scroll lets long step lists fit inside the dialog's text slot instead of being clipped.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The number shown is index + 1, so the first step reads "1." and the seventh reads "7.".
        guide.steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.Top) {
                // The fixed 22.dp width keeps every step's text starting at the same horizontal
                // position, whatever the width of its number.
                Text(
                    text = "${index + 1}.",
                    modifier = Modifier.width(22.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = step,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // When footnote is null, the spacer, divider and note are all skipped, and the column ends
        // after the last step.
        guide.footnote?.let { note ->
            Spacer(Modifier.height(2.dp))
            HorizontalDivider()
            Text(
                text = note,
                modifier = Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
