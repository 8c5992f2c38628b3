/*
 * Shows a welcome dialog after sign-in until the user confirms it, with text that depends on the
 * current license plan. Auth state and plan are collected as Compose state. Once the user is
 * signed in, a stored app-metadata key decides whether the dialog still needs showing. The
 * dialog's visibility is published to OnboardingState, and pressing the button stores the key and
 * hides the dialog.
 */
package com.brarolia.pos.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Plan
import org.koin.compose.koinInject

/** Diálogo de bienvenida que aparece tras iniciar sesión hasta que el usuario lo confirma. */
@Composable
fun ShowOnboarding(
    loginViewModel: LoginViewModel = koinInject(),
    db: EnaroDb = koinInject(),
    licenseProvider: LicenseProvider = koinInject(),
) {
    val authState by loginViewModel.stateFlow.collectAsState()
    val plan by licenseProvider.observePlan().collectAsState()
    val signedIn = authState is AuthState.Authenticated
    // Only GRATUITO gets the free-plan copy. For every other plan, planName is used: NEGOCIO gives
    // "Plan Negocio" and anything else gives "Plan Solo".
    val promoteToSolo = plan == Plan.GRATUITO
    val planName = if (plan == Plan.NEGOCIO) "Plan Negocio" else "Plan Solo"

    // Starts as true so the dialog stays hidden until the metadata read below has finished. After
    // sign-out, seen keeps its last value, but show is still false because signedIn is false.
    var seen by remember { mutableStateOf(true) }
    // Keyed on signedIn, so the read runs again each time the user goes from signed out to signed
    // in.
    LaunchedEffect(signedIn) {
        if (signedIn) {
            // Si la lectura falla se da por visto y no se muestra el diálogo.
            seen = runCatching {
                // Any row under this key counts as seen, whatever value it holds.
                db.appMetadataQueries.selectByKey("onboarding_seen").executeAsOneOrNull() != null
            }.getOrDefault(true)
        }
    }
    val show = signedIn && !seen
    // When show changes, onDispose first resets the flag to false, and then the new effect writes
    // the current value. Leaving the composition also resets it to false.
    DisposableEffect(show) {
        OnboardingState.setSeen(show)
        onDispose { OnboardingState.setSeen(false) }
    }
    if (show) {
        // The empty dismiss handler means back presses and outside taps do nothing, so the button
        // is the only way to close the dialog.
        Dialog(onDismissRequest = { }) {
            Column(
                Modifier.widthIn(max = 360.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(EnaroPalette.Surface)
                    .border(1.dp, EnaroPalette.Border, RoundedCornerShape(12.dp))
                    .padding(24.dp)
            ) {
                Text(
                    text = if (promoteToSolo) "Estás en el plan gratuito 🎉" else "¡Tu $planName está activo! 🎉",
                    color = EnaroPalette.Carbon, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                // The body text is chosen by the same promoteToSolo flag as the title.
                Text(
                    text = if (promoteToSolo) "Sin límite de tiempo. Incluye venta offline, catálogo de 100 productos y corte de caja. Cuando quieras más, el Plan Solo está listo."
                    else "Ya tienes catálogo ilimitado, sincronización en la nube y los módulos Pro (clientes, compras, reportes y más). Tus datos se respaldan y sincronizan entre tus equipos.",
                    color = EnaroPalette.Steel, fontSize = 13.sp, lineHeight = 19.sp,
                )
                Spacer(Modifier.height(16.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // The dialog is hidden even if the upsert fails. In that case the key stays
                    // absent, so the dialog can appear again on the next sign-in.
                    PosButton(
                        text = "Entendido",
                        onClick = {
                            runCatching { db.appMetadataQueries.upsert("onboarding_seen", "true") }
                            seen = true
                        },
                        style = ButtonStyle.Primary,
                    )
                }
            }
        }
    }
}
