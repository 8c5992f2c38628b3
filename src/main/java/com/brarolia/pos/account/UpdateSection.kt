/*
 * Renders a card that reads UpdateManager's state flow and shows the installed version, plus a
 * message and color chosen for each state. Only when the manager reports it is configured does it
 * add buttons to check for and install updates. A local checking flag, kept across recompositions,
 * disables the check button while a check coroutine runs. The install button appears only in the
 * Available state and calls startDownload, whose progress comes back through the same state flow.
 */
package com.brarolia.pos.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.update.UpdateManager
import com.brarolia.pos.core.update.UpdateState
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * "Actualizaciones" card: shows the installed version, the current update
 * state, and a manual "Buscar actualizaciones" action plus an "Instalar ahora"
 * action once a newer release is available.
 */
@Composable
fun UpdateSection() {
    val updateManager = koinInject<UpdateManager>()
    // collectAsState recomposes the card on each state the manager emits, so the text, color and
    // buttons below follow the latest value.
    val state by updateManager.state.collectAsState()
    // The scope belongs to this composable, so a check still running when the card leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }

    Spacer(Modifier.height(16.dp))
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Actualizaciones", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "Versión instalada: ${updateManager.currentVersion}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(4.dp))
            // Binding the state to s lets smart casts reach each state's fields; the Idle wording
            // also depends on isConfigured.
            val stateText = when (val s = state) {
                is UpdateState.Idle -> if (updateManager.isConfigured) {
                    "La app está al día."
                } else {
                    "Las actualizaciones automáticas no están configuradas en esta versión."
                }
                is UpdateState.Available ->
                    "Nueva versión ${s.manifest.version} disponible."
                is UpdateState.Downloading ->
                    "Descargando… ${(s.fraction * 100).toInt()}%"
                is UpdateState.Failed -> s.message
            }
            val stateColor = when (state) {
                is UpdateState.Failed -> EnaroPalette.Danger
                is UpdateState.Available -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(stateText, style = MaterialTheme.typography.bodySmall, color = stateColor)

            // Without configuration only the status text is shown and neither button is rendered.
            if (updateManager.isConfigured) {
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PosButton(
                        text = if (checking) "Buscando…" else "Buscar actualizaciones",
                        onClick = {
                            checking = true
                            scope.launch {
                                updateManager.checkForUpdate()
                                // The flag is reset only after checkForUpdate returns, so the
                                // label reads "Buscando…" and the button stays disabled for the
                                // whole check.
                                checking = false
                            }
                        },
                        style = ButtonStyle.Secondary,
                        enabled = !checking && state !is UpdateState.Downloading,
                    )
                    if (state is UpdateState.Available) {
                        PosButton(
                            text = "Instalar ahora",
                            onClick = updateManager::startDownload,
                            style = ButtonStyle.Primary,
                        )
                    }
                }
            }
        }
    }
}
