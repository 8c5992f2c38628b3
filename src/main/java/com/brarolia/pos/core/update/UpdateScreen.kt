/*
 * Shows an update bar above the app. UpdateHost collects the manager's state and hands it to
 * UpdateDialog, which picks the text, buttons and progress bar for each state. Taps go back to the
 * manager through the onStart and onDismiss callbacks. These composables keep no state of their
 * own and change it only by calling the manager.
 */
package com.brarolia.pos.core.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.ModalDrawerScaffold

@Composable
fun UpdateHost(
    manager: UpdateManager,
    content: @Composable () -> Unit
) {
    // Recomposes the host each time the manager publishes a new state, so the bar follows download
    // progress without extra wiring.
    val state by manager.state.collectAsState()
    Column(modifier = Modifier.fillMaxSize()) {
        ModalDrawerScaffold {
            UpdateDialog(
                state = state,
                onStart = { manager.startDownload() },
                onDismiss = { manager.dismiss() }
            )
        }
        // The app content takes the space left below the update banner.
        Box(modifier = Modifier.weight(1f)) {
            content()
        }
    }
}

@Composable
private fun UpdateDialog(
    state: UpdateState,
    onStart: () -> Unit,
    onDismiss: () -> Unit
) {
    // The whole bar animates in for any non-Idle state and animates out when the state returns to
    // Idle.
    AnimatedVisibility(visible = state !is UpdateState.Idle) {
        // Failed uses the error container colour, while Available and Downloading share the
        // primary container colour.
        val bg = if (state is UpdateState.Failed) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer
        Surface(modifier = Modifier.fillMaxWidth(), color = bg) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                when (state) {
                    is UpdateState.Available -> {
                        // Blank notes add no suffix, so the message never ends with a dangling
                        // dash.
                        val notes = if (state.manifest.notes.isNotBlank()) " — ${state.manifest.notes}" else ""
                        Text(
                            "Nueva versión ${state.manifest.version} disponible$notes",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The later button calls onDismiss and the download button calls onStart,
                        // and both reach the manager through UpdateHost.
                        TextButton(onClick = onDismiss, content = UpdateButtons.laterButton)
                        Button(onClick = onStart, content = UpdateButtons.downloadButton)
                    }
                    is UpdateState.Downloading -> {
                        Text("Descargando actualización…", style = MaterialTheme.typography.bodyMedium)
                        LinearProgressIndicator(progress = { state.fraction }, modifier = Modifier.weight(1f))
                        // The percentage is truncated rather than rounded, so a fraction of 0.425
                        // shows 42%.
                        Text("${(state.fraction * 100).toInt()}%", style = MaterialTheme.typography.bodyMedium)
                    }
                    is UpdateState.Failed -> {
                        Text(state.message, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        TextButton(onClick = onDismiss, content = UpdateButtons.closeButton)
                    }
                    // Idle draws nothing here. The when covers every UpdateState, so adding a new
                    // state requires a new branch.
                    UpdateState.Idle -> {}
                }
            }
        }
    }
}
