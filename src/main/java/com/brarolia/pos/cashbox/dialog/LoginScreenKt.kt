/*
 * Renders the cashbox login screen and ties it to a LoginViewModel injected through Koin.
 * LoginScreen collects the view model's state flow, requests a session check once on entry, calls
 * onSuccess when the state becomes Authenticated, and shows DeviceUnlinkDialog while the state
 * reports a tenant conflict. LoginForm keeps the typed slug, email, password and visibility toggle
 * in its own remembered state and reports user actions only through callbacks. Each field edit
 * calls onDismissError, which LoginScreen turns into a ClearValidation intent.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.core.ui.components.TrendIcon as AppLogo
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosTextField as EnaroOutlinedTextField
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.ui.components.TableCellFrame as SurfaceCard
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import org.koin.compose.koinInject

@Composable
fun LoginScreen(onSuccess: () -> Unit, onRegister: () -> Unit, viewModel: LoginViewModel = koinInject()) {
    val state by viewModel.stateFlow.collectAsState()
    // Keyed on Unit, so the session check runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { viewModel.onIntent(AuthAction.CheckSession) }
    // Restarts whenever state changes, so onSuccess fires each time a new Authenticated value
    // arrives; an equal value emitted again does not relaunch the effect.
    LaunchedEffect(state) { if (state is AuthState.Authenticated) onSuccess() }
    // A local copy is needed for the smart cast below, because state is a delegated property and
    // cannot be smart-cast directly.
    val currentState = state
    // The dialog is drawn on top of the form rather than replacing it, and stays until confirm or
    // cancel moves the state away from TenantConflict.
    if (currentState is AuthState.TenantConflict) {
        DeviceUnlinkDialog(deviceName = currentState.boundBusinessName, businessName = currentState.incomingBusinessName, onConfirm = { viewModel.onIntent(AuthAction.ConfirmRebind) }, onCancel = { viewModel.onIntent(AuthAction.CancelRebind) })
    }
    // The form is composed in every state, including Loading and TenantConflict, and derives its
    // own enabled and error display from the state passed in.
    LoginForm(
        state = state,
        onLogin = { slug, email, password -> viewModel.onIntent(AuthAction.Login(slug, email, password)) },
        onRegister = onRegister,
        // Only clears when a validation failure is currently shown
        onDismissError = { if (state is AuthState.LoginValidationFailed) viewModel.onIntent(AuthAction.ClearValidation) }
    )
}

@Composable
private fun LoginForm(state: AuthState, onLogin: (String, String, String) -> Unit, onRegister: () -> Unit, onDismissError: () -> Unit) {
    // Only one of these three can apply at once, because state is a single value: Error shows the
    // chip with no field highlights, while LoginValidationFailed marks fields with no chip.
    val isLoading = state is AuthState.Loading
    val errorMessage = (state as? AuthState.Error)?.message
    val fieldError = (state as? AuthState.LoginValidationFailed)?.validation
    // Held with remember, so input survives recomposition and state changes, which keeps the typed
    // values after a failed login, but is not restored after the composition is recreated.
    var businessSlug by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    Box(modifier = Modifier.fillMaxSize().background(EnaroPalette.background), contentAlignment = Alignment.Center) {
        // widthIn caps the column at 400dp while fillMaxWidth stretches it up to that cap, so on a
        // 360dp-wide screen it fills the width and on a tablet stays 400dp; verticalScroll lets
        // the form scroll when the height is too small.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top, modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 32.dp)) {
            AppLogo(size = 56.dp)
            Spacer(Modifier.height(12.dp))
            Text("ENARO", color = EnaroPalette.primary, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Text("Vende rápido. Controla todo.", style = EnaroTypography.body.copy(color = EnaroPalette.textSecondary))
            Spacer(Modifier.height(24.dp))
            SurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Iniciar sesión", style = EnaroTypography.headline.copy(color = EnaroPalette.textPrimary))
                    Text("Accede a tu cuenta de ENARO", style = EnaroTypography.body.copy(color = EnaroPalette.textSecondary))
                    Spacer(Modifier.height(16.dp))
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Slug del negocio", style = EnaroTypography.body.copy(color = EnaroPalette.textPrimary, fontWeight = FontWeight.Medium))
                        // Editing the slug both updates the local value and asks to dismiss
                        // errors; the field is marked as an error only while tenantSlugError is
                        // non-null.
                        EnaroOutlinedTextField(value = businessSlug, onValueChange = { businessSlug = it; onDismissError() }, modifier = Modifier.fillMaxWidth(), placeholder = "ej: abarrotes-don-pepe", enabled = !isLoading, isError = fieldError?.tenantSlugError != null)
                        fieldError?.tenantSlugError?.let { err ->
                            Text(err, style = EnaroTypography.body.copy(color = EnaroPalette.error))
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Correo electrónico", style = EnaroTypography.body.copy(color = EnaroPalette.textPrimary, fontWeight = FontWeight.Medium))
                        EnaroOutlinedTextField(value = email, onValueChange = { email = it; onDismissError() }, modifier = Modifier.fillMaxWidth(), placeholder = "tu@negocio.com", enabled = !isLoading, isError = fieldError?.emailError != null)
                        fieldError?.emailError?.let { err ->
                            Text(err, style = EnaroTypography.body.copy(color = EnaroPalette.error))
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Contraseña", style = EnaroTypography.body.copy(color = EnaroPalette.textPrimary, fontWeight = FontWeight.Medium))
                        // The trailing button flips showPassword, which switches both the icon and
                        // its description and swaps the password mask for plain text.
                        EnaroOutlinedTextField(value = password, onValueChange = { password = it; onDismissError() }, modifier = Modifier.fillMaxWidth(), placeholder = "Tu contraseña", trailingIcon = { IconButton(onClick = { showPassword = !showPassword }) { Icon(if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility, contentDescription = if (showPassword) "Ocultar contraseña" else "Mostrar contraseña", modifier = Modifier.size(20.dp), tint = EnaroPalette.textSecondary) } }, enabled = !isLoading, isError = fieldError?.passwordError != null, visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation())
                        fieldError?.passwordError?.let { err ->
                            Text(err, style = EnaroTypography.body.copy(color = EnaroPalette.error))
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The chip and its spacer appear only for an Error state; a null message
                    // collapses both.
                    errorMessage?.let { message ->
                        StatusChip(message, StatusTone.Error, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                    }
                    PosButton(
                        text = "Entrar",
                        onClick = { onLogin(businessSlug.trim(), email.trim(), password) },
                        modifier = Modifier.fillMaxWidth(),
                        style = ButtonStyle.Primary,
                        enabled = !isLoading,
                        leadingIcon = if (isLoading) {
                            { CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) }
                        } else null
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("¿No tienes cuenta?", modifier = Modifier.align(Alignment.CenterHorizontally), style = EnaroTypography.body.copy(color = EnaroPalette.textSecondary))
                    // Also disabled while loading, so the user cannot leave for registration in
                    // the middle of a login request.
                    PosButton(text = "Registra tu negocio", onClick = onRegister, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Ghost, enabled = !isLoading)
                }
            }
        }
    }
}
