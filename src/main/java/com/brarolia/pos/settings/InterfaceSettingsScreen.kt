/*
 * Renders the device's interface preferences as a titled column of two labeled switches. The
 * current values come from the injected PreferencesController's state flow, and each change goes
 * back through the matching controller setter. The switches take their checked value from that
 * collected state and not from local state. PreferenceRow lays out the title, the detail text and
 * the switch for one preference.
 */
package com.brarolia.pos.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.ui.components.ToggleSwitch
import com.brarolia.pos.entitlements.ui.PreferencesController
import org.koin.compose.koinInject

/** AppRoute.InterfaceSettings: the interface preferences of this device. */
@Composable
fun InterfaceSettingsScreen(controller: PreferencesController = koinInject()) {
    // collectAsState recomposes the screen on each emission of the controller's state, so both
    // switches follow it.
    val state by controller.state.collectAsState()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Preferencias de la interfaz", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = PosPalette.Carbon)
        PreferenceRow("Modo compacto", "Acomoda las pantallas en una sola columna.", state.compactMode, controller::setCompactMode)
        PreferenceRow(
            "Ayuda de atajos de teclado", "Muestra la barra con las teclas de función.",
            state.shortcutHelpEnabled, controller::setShortcutHelpEnabled,
        )
    }
}

@Composable
private fun PreferenceRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the switch leaves free, so long detail
        // text wraps instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = PosPalette.Carbon)
            Text(detail, fontSize = 12.sp, color = PosPalette.Steel)
        }
        // onChange receives the new checked value, which here is a controller setter such as
        // setCompactMode.
        ToggleSwitch(checked = checked, onCheckedChange = onChange)
    }
}
