/*
 * Account settings screen. It loads the plan and unlink state when it opens, shows plan, usage,
 * device and update sections, and offers log-out and unlink, each behind a confirmation dialog.
 * Three view models feed it through state flows, which are collected as Compose state. Plan
 * effects and unlink events are collected in their own launched effects. Log-out and unlink both
 * set loggingOut, and onLoggedOut is called only after that flag is set and the login state is
 * Idle. The confirm string picks which dialog, if any, is drawn after the main column.
 */
package com.brarolia.pos.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.license.LicenseCache
import com.brarolia.pos.core.license.PlanUsageLoader
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.DualButton
import com.brarolia.pos.core.ui.components.PlanInfoCard
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.UsageMeter
import com.brarolia.pos.entitlements.ui.PlanViewModel
import com.brarolia.pos.entitlements.ui.UnlinkViewModel
import com.brarolia.pos.shared.api.entitlements.Plan
import org.koin.compose.koinInject

/**
 * Configuración de la cuenta: plan y licencia, cajas de este equipo, actualizaciones, cerrar sesión y
 * desvincular el equipo. [onLoggedOut] runs once the session is closed or the device unlinked.
 */
@Composable
fun AccountSettingsScreen(
    onLoggedOut: () -> Unit,
    loginViewModel: LoginViewModel = koinInject(),
    planViewModel: PlanViewModel = koinInject(),
    unlinkViewModel: UnlinkViewModel = koinInject(),
    usageLoader: PlanUsageLoader = koinInject(),
    licenseCache: LicenseCache = koinInject(),
) {
    // Each collectAsState recomposes the screen whenever its view model emits a new state.
    val plan by planViewModel.state.collectAsState()
    val unlink by unlinkViewModel.state.collectAsState()
    val auth by loginViewModel.stateFlow.collectAsState()
    // message and tone are held as MutableState objects, not delegated vars, so they can be handed
    // to the plan effect collector, which writes them; the status chip in the plan card reads them
    // back.
    val message = remember { mutableStateOf("") }
    val tone = remember { mutableStateOf(StatusTone.Info) }
    // The effect collector lives as long as the screen, so it gets this State wrapper to reach the
    // latest onLoggedOut rather than the one from the first composition.
    val leave = rememberUpdatedState(onLoggedOut)
    // null means no dialog; "logout" or "unlink" selects the dialog drawn at the end of the
    // screen.
    var confirm by remember { mutableStateOf<String?>(null) }
    // Set when a log-out or unlink starts; it disables the log-out button and arms the Idle check
    // below.
    var loggingOut by remember { mutableStateOf(false) }
    // Keyed on Unit, so both loads run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        planViewModel.dispatch(PlanViewModel.PlanIntent.Load)
        unlinkViewModel.onIntent(UnlinkViewModel.Intent.Load)
    }
    // Keyed on the view model instance: a different instance cancels this collection and starts a
    // new one.
    LaunchedEffect(planViewModel) { planViewModel.effects.collect(StateCollector(message, tone, leave)) }
    // Once unlinked, the login view model finds no stored session and returns to Idle, which leaves.
    val unlinked = rememberUpdatedState { loggingOut = true; loginViewModel.onIntent(AuthAction.CheckSession) }
    // The collector receives the State wrapper, so it always invokes the current lambda, which
    // sets loggingOut before asking for a session check.
    LaunchedEffect(unlinkViewModel) { unlinkViewModel.events.collect(UiEventCollector(unlinked)) }
    // The login screen is shown only once the log-out has cleared the stored session.
    LaunchedEffect(loggingOut, auth) { if (loggingOut && auth is AuthState.Idle) onLoggedOut() }

    // The whole page scrolls as one column, with 24dp outer padding and 16dp between cards.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Configuración", style = MaterialTheme.typography.titleLarge)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Plan y licencia", style = MaterialTheme.typography.titleMedium)
                // Instant.toString is ISO-8601 in UTC, so take(10) keeps the yyyy-MM-dd part; for
                // example, 0 millis gives " · vence 1970-01-01". With no expiry, nothing is added
                // after the plan name.
                Text(licenseCache.planName() + (plan.expiresAtMillis?.let { " · vence ${java.time.Instant.ofEpochMilli(it).toString().take(10)}" } ?: ""))
                // Usage is re-read only when the plan state changes, for example after a refresh,
                // not on every recomposition.
                val usage = remember(plan) { usageLoader.currentUsage() }
                // Int.MAX_VALUE marks no product limit, so the meter is hidden on plans without
                // one.
                if (usage.maxProducts < Int.MAX_VALUE) UsageMeter(usage.productCount, usage.maxProducts, "Productos")
                if (message.value.isNotBlank()) StatusChip(message.value, tone.value)
                // Disabled while a refresh is in flight, so repeated taps cannot send overlapping
                // Refresh intents.
                PosButton(
                    if (plan.isRefreshing) "Revisando..." else "Revisar mi plan",
                    { planViewModel.dispatch(PlanViewModel.PlanIntent.Refresh) },
                    style = ButtonStyle.Secondary,
                    enabled = !plan.isRefreshing,
                )
                // The upgrade card appears only on the free plan, and its button just copies the
                // upgrade text into the status chip above.
                if (plan.plan == Plan.GRATUITO) {
                    PlanInfoCard("⭐", "Plan Solo", licenseCache.upgradeMessage(), "", "Ver Plan Solo", { message.value = licenseCache.upgradeMessage() })
                }
            }
        }
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp)) { DeviceSettingsContent.deviceScreen() } }
        UpdateSection()
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sesión", style = MaterialTheme.typography.titleMedium)
                // Shown only when the unlink state has a bound business name.
                unlink.boundBusinessName?.let { Text("Negocio vinculado: $it") }
                // Neither button acts directly; each only selects a dialog, and the action waits
                // for confirmation.
                PosButton("Cerrar sesión", { confirm = "logout" }, style = ButtonStyle.Secondary, enabled = !loggingOut)
                // Disabled while a wipe is running, so a second unlink cannot start on top of it.
                PosButton("Desvincular este equipo", { confirm = "unlink" }, style = ButtonStyle.Danger, enabled = !unlink.isWiping)
                unlink.error?.let { StatusChip(it, StatusTone.Error) }
            }
        }
    }

    // Dialogs are drawn outside the column so they overlay the page; any other confirm value draws
    // nothing.
    when (confirm) {
        "logout" -> AlertDialog(
            onDismissRequest = { confirm = null },
            title = DeviceSettingsContent.logoutDialog,
            text = DeviceSettingsContent.wipeWarningDialog,
            confirmButton = {
                DualButton("Cerrar sesión", {
                    // loggingOut must be true before Logout is sent, so that the Idle check above
                    // fires onLoggedOut once the session is cleared.
                    confirm = null; loggingOut = true
                    loginViewModel.onIntent(AuthAction.Logout)
                }, secondaryText = "Cancelar", onSecondary = { confirm = null })
            },
        )
        "unlink" -> AlertDialog(
            onDismissRequest = { confirm = null },
            title = DeviceSettingsContent.unlinkDialog,
            text = { Text("Se borrarán todos los datos locales de este equipo: ventas, inventario, catálogo y configuración. Esta acción no se puede deshacer.") },
            confirmButton = {
                DualButton("Desvincular", {
                    confirm = null
                    // The wipe runs in the unlink view model; this screen reacts only later,
                    // through the unlink events collected above.
                    unlinkViewModel.onIntent(UnlinkViewModel.Intent.UnlinkAndWipe)
                }, secondaryText = "Cancelar", onSecondary = { confirm = null }, primaryStyle = ButtonStyle.Danger)
            },
        )
    }
}
