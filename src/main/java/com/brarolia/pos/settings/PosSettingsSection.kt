/*
 * Shows two point-of-sale switches, daily cash close and parallel sales, each backed by an
 * injected settings object. Each initial value is read once, when the section first enters
 * composition, and then kept in remembered local state. Changes made to these settings elsewhere
 * are not picked up while the section stays composed.
 */
package com.brarolia.pos.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.ui.components.LabeledRow
import com.brarolia.pos.core.ui.components.ToggleSwitch
import com.brarolia.pos.sync.DailyClosePreferences
import com.brarolia.pos.sync.ParallelSalesSettings
import org.koin.compose.koinInject

/** Point-of-sale settings: the daily cash shift (opening fund and close) and parallel sales. */
@Composable
fun PosSettingsSection(
    modifier: Modifier = Modifier,
    dailyClose: DailyClosePreferences = koinInject(),
    parallelSales: ParallelSalesSettings = koinInject(),
) {
    var dailyCloseOn by remember { mutableStateOf(dailyClose.isEnabled()) }
    var parallelOn by remember { mutableStateOf(parallelSales.isEnabled()) }
    Column(modifier) {
        // The toggle lambda first persists the value through setEnabled and then assigns
        // dailyCloseOn to redraw the switch. If the setter throws, the local state stays
        // unchanged.
        LabeledRow(
            title = "Corte diario de caja",
            subtitle = { Text("Abrir la caja con fondo inicial y cerrarla por turno") },
            trailing = {
                ToggleSwitch(dailyCloseOn, { dailyClose.setEnabled(it); dailyCloseOn = it })
            },
        )
        // Same order as above: parallelSales is written before parallelOn.
        LabeledRow(
            title = "Ventas en paralelo",
            subtitle = { Text("Hasta 4 ventas abiertas a la vez") },
            trailing = {
                ToggleSwitch(parallelOn, { parallelSales.setEnabled(it); parallelOn = it })
            },
        )
    }
}
