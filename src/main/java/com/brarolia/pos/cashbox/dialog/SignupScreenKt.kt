/*
 * Renders the signup flow that registers a business and its admin account, driven by the state
 * flow of an injected LoginViewModel. SignupScreen watches that state: it calls onDone after
 * authentication, shows a rebind dialog on a tenant conflict, and passes the state to
 * SignupContent. SignupContent switches its card between the registration form and an email code
 * step. Form values are held in local remembered state and reach the view model only when the user
 * presses Continue, as a trimmed Register action. Loading and submitting states disable the
 * inputs, and field edits after a failed validation send ClearValidation.
 */
package com.brarolia.pos.cashbox.dialog

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.EmailVerification
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.auth.model.PasswordStrengthChecker
import com.brarolia.pos.auth.model.PasswordStrength as StrengthLevel
import com.brarolia.pos.core.link.BrowserLauncher
import com.brarolia.pos.core.text.EmojiFilter
import com.brarolia.pos.core.theme.EnaroPalette as DeltaColors
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.TrendIcon as PosLogo
import com.brarolia.pos.core.ui.components.SearchBar as SearchBarWithPlaceholder
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import org.koin.compose.koinInject

/**
 * Entry point of the screen. The view model and the password checker default to Koin injection, so
 * a caller can pass its own instances. The tenant conflict dialog is composed next to the content,
 * not instead of it, so the form stays underneath while the dialog is open.
 */
@Composable
fun SignupScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
    authViewModel: LoginViewModel = koinInject(),
    passwordChecker: PasswordStrengthChecker = koinInject(),
) {
    // Each new value on the flow triggers recomposition, and every branch below reads this one
    // snapshot.
    val authState by authViewModel.stateFlow.collectAsState()

    // The effect is keyed on the state, so it restarts only when the collected state changes by
    // equality. Because of this, onDone fires after a transition into Authenticated, and a plain
    // recomposition in that same state does not fire it again.
    LaunchedEffect(authState) {
        if (authState is AuthState.Authenticated) {
            onDone()
        }
    }

    // Asks before rebinding the account from the bound business to the incoming one.
    (authState as? AuthState.TenantConflict)?.let { conflict ->
        DeviceUnlinkDialog(
            conflict.boundBusinessName,
            conflict.incomingBusinessName,
            onCancel = { authViewModel.onIntent(AuthAction.CancelRebind) },
            onConfirm = { authViewModel.onIntent(AuthAction.ConfirmRebind) },
        )
    }

    // All intents from the content, including the verification step's, go through this one
    // forwarding lambda to the view model.
    SignupContent(
        state = authState,
        passwordChecker = passwordChecker,
        onIntent = { authViewModel.onIntent(it) },
        onBack = onBack,
        onFieldChanged = {
            // Editing a field clears the errors of a failed validation.
            if (authState is AuthState.RegisterValidationFailed) {
                // ClearValidation is sent only while the state is RegisterValidationFailed. Typing
                // in any other state sends no action, so a loading or error state is not disturbed
                // by keystrokes.
                authViewModel.onIntent(AuthAction.ClearValidation)
            }
        },
    )
}

/**
 * Derives four views of the state. Each one is set only while the state is that subtype, so at
 * most one of the error message, the validation result and the verification data is non-null at a
 * time. The form fields are remembered here, above the form and verification branch, so their
 * values stay in place while the verification step is shown. They are still there when the user
 * returns to the form. Plain remember does not keep them across recreation of the host activity.
 */
@Composable
private fun SignupContent(
    state: AuthState,
    passwordChecker: PasswordStrengthChecker,
    onIntent: (AuthAction) -> Unit,
    onBack: () -> Unit,
    onFieldChanged: () -> Unit,
) {
    val isLoading = state is AuthState.Loading
    val error = (state as? AuthState.Error)?.message
    val validation = (state as? AuthState.RegisterValidationFailed)?.validation
    val verification = (state as? AuthState.AwaitingEmailCode)?.verification

    var businessName by remember { mutableStateOf("") }
    var adminName by remember { mutableStateOf("") }
    var adminEmail by remember { mutableStateOf("") }
    var adminPhone by remember { mutableStateOf("") }
    var adminPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // One flag controls the masking of both the password field and the confirmation field.
    var showPassword by remember { mutableStateOf(false) }
    var fiscalRfc by remember { mutableStateOf("") }
    var fiscalAddress by remember { mutableStateOf("") }
    // Hiding the fiscal section only collapses it. The RFC and address values are kept and are
    // still sent on submit.
    var showFiscal by remember { mutableStateOf(false) }

    // Recomputed on every recomposition. An empty password gives null, which hides the strength
    // bar entirely.
    val strength = if (adminPassword.isNotEmpty()) passwordChecker.check(adminPassword) else null

    Box(
        modifier = Modifier.fillMaxSize().background(DeltaColors.Background),
        contentAlignment = Alignment.Center,
    ) {
        // Caps the form at 440dp on wide screens and makes it scroll, so the whole form can be
        // reached on short screens.
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PosLogo(size = 56.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                "VENTIX",
                color = DeltaColors.Primary,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 4.sp,
            )
            Text(
                "Vende rápido. Controla todo.",
                style = PosTypography.Body.copy(color = DeltaColors.TextSecondary),
            )
            Spacer(Modifier.height(24.dp))
            PosCard(modifier = Modifier.fillMaxWidth()) {
                // A non-null verification means the state is AwaitingEmailCode, and the card then
                // shows only the code step instead of the form.
                if (verification != null) {
                    VerificationStep(
                        verification = verification,
                        onVerify = { onIntent(AuthAction.VerifyCode(it)) },
                        onResend = { onIntent(AuthAction.ResendCode) },
                        onChangeData = { onIntent(AuthAction.BackToRegisterForm) },
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            "Crea tu cuenta",
                            style = PosTypography.Title.copy(color = DeltaColors.TextPrimary),
                        )
                        Text(
                            "Registra tu negocio y comienza a vender hoy",
                            style = PosTypography.Body.copy(color = DeltaColors.TextSecondary),
                        )

                        Spacer(Modifier.height(16.dp))
                        // FormSection prints the field's validation error under the input, and
                        // isError highlights the same field. Both read the same property, so they
                        // appear and clear together.
                        FormSection("Nombre del negocio", validation?.businessNameError) {
                            SearchBarWithPlaceholder(
                                query = businessName,
                                onQueryChange = { businessName = it; onFieldChanged() },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "Abarrotes Don Pepe",
                                enabled = !isLoading,
                                isError = validation?.businessNameError != null,
                            )
                        }
                        FormSection("Tu nombre completo", validation?.adminNameError) {
                            SearchBarWithPlaceholder(
                                query = adminName,
                                onQueryChange = { adminName = it; onFieldChanged() },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "Pedro Garcia",
                                enabled = !isLoading,
                                isError = validation?.adminNameError != null,
                            )
                        }
                        FormSection("Correo electrónico", validation?.adminEmailError) {
                            SearchBarWithPlaceholder(
                                query = adminEmail,
                                onQueryChange = { adminEmail = it; onFieldChanged() },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "pedro@donpepe.com",
                                enabled = !isLoading,
                                isError = validation?.adminEmailError != null,
                            )
                        }
                        // The phone input goes through PhoneFieldSection, which truncates the
                        // value to 24 characters before this setter runs.
                        PhoneFieldSection(
                            adminPhone,
                            { adminPhone = it; onFieldChanged() },
                            validation?.adminPhoneError,
                            !isLoading,
                        )
                        FormSection("Contraseña", validation?.adminPasswordError) {
                            SearchBarWithPlaceholder(
                                query = adminPassword,
                                onQueryChange = { adminPassword = EmojiFilter.strip(it); onFieldChanged() },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "Mínimo 8 caracteres",
                                trailingIcon = {
                                    IconButton(onClick = { showPassword = !showPassword }, enabled = !isLoading) {
                                        Icon(
                                            if (showPassword) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                                            contentDescription = if (showPassword) "Ocultar contraseña" else "Mostrar contraseña",
                                        )
                                    }
                                },
                                enabled = !isLoading,
                                isError = validation?.adminPasswordError != null,
                                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            )
                            // The strength bar appears only once the password is non-empty,
                            // directly under the field and above any validation error FormSection
                            // adds.
                            if (strength != null) {
                                Spacer(Modifier.height(4.dp))
                                PasswordStrengthBar(strength)
                            }
                        }
                        FormSection("Confirmar contraseña", validation?.confirmPasswordError) {
                            SearchBarWithPlaceholder(
                                query = confirmPassword,
                                onQueryChange = { confirmPassword = EmojiFilter.strip(it); onFieldChanged() },
                                modifier = Modifier.fillMaxWidth(),
                                placeholder = "Repite tu contraseña",
                                enabled = !isLoading,
                                isError = validation?.confirmPasswordError != null,
                                visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            )
                        }

                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider(color = DeltaColors.Border)
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Datos fiscales (opcional)",
                                style = PosTypography.Body.copy(color = DeltaColors.TextSecondary, fontWeight = FontWeight.SemiBold),
                            )
                            PosButton(
                                text = if (showFiscal) "Ocultar" else "Agregar",
                                onClick = { showFiscal = !showFiscal },
                                style = ButtonStyle.Ghost,
                                enabled = !isLoading,
                            )
                        }
                        // The section expands and collapses vertically, and its contents stay in
                        // the remembered variables between toggles.
                        AnimatedVisibility(
                            visible = showFiscal,
                            enter = expandVertically(),
                            exit = shrinkVertically(),
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The fiscal fields do not call onFieldChanged and have no
                                // validation error bound to them. Editing them therefore leaves
                                // any current validation errors on screen.
                                FormSection("RFC") {
                                    SearchBarWithPlaceholder(
                                        query = fiscalRfc,
                                        onQueryChange = { fiscalRfc = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        placeholder = "GAPE800101ABC",
                                        enabled = !isLoading,
                                    )
                                }
                                FormSection("Dirección fiscal") {
                                    SearchBarWithPlaceholder(
                                        query = fiscalAddress,
                                        onQueryChange = { fiscalAddress = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        placeholder = "Calle 5 #123, Col. Centro",
                                        enabled = !isLoading,
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(12.dp))
                        // A general error from the Error state is shown as a full-width chip just
                        // above the submit button.
                        error?.let {
                            StatusChip(it, StatusTone.Error, Modifier.fillMaxWidth())
                            Spacer(Modifier.height(8.dp))
                        }

                        // No checks run here. The Register action is sent even with empty fields,
                        // and validation comes back as RegisterValidationFailed. Text fields are
                        // trimmed, but the two passwords are sent exactly as typed after emoji
                        // filtering. Blank fiscal values become null: for example, "  ABC  " is
                        // sent as "ABC" and "   " is sent as null.
                        PosButton(
                            text = "Continuar",
                            onClick = {
                                onIntent(
                                    AuthAction.Register(
                                        businessName = businessName.trim(),
                                        adminName = adminName.trim(),
                                        adminEmail = adminEmail.trim(),
                                        adminPhone = adminPhone.trim(),
                                        adminPassword = adminPassword,
                                        confirmPassword = confirmPassword,
                                        fiscalRfc = fiscalRfc.trim().takeIf { it.isNotBlank() },
                                        fiscalAddress = fiscalAddress.trim().takeIf { it.isNotBlank() },
                                    ),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            style = ButtonStyle.Primary,
                            enabled = !isLoading,
                            leadingIcon = if (isLoading) {
                                { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
                            } else {
                                null
                            },
                        )

                        Spacer(Modifier.height(8.dp))
                        // Shows the legal notice with its two clickable links.
                        TermsAgreement()

                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Ya tengo cuenta",
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            style = PosTypography.Body.copy(color = DeltaColors.TextSecondary),
                        )
                        // Returns to login through the caller's onBack without sending any intent.
                        PosButton(
                            text = "Iniciar sesión",
                            onClick = onBack,
                            modifier = Modifier.fillMaxWidth(),
                            style = ButtonStyle.Ghost,
                            enabled = !isLoading,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the email code step. The code is remembered inside this composable, so it resets to empty
 * whenever the step leaves composition, for example after "Cambiar mis datos" returns to the form.
 * The view model owns the submitting flag, the cooldown, the error and the info message. This step
 * only reads them and reports actions through the three callbacks.
 */
@Composable
private fun VerificationStep(
    verification: EmailVerification,
    onVerify: (String) -> Unit,
    onResend: () -> Unit,
    onChangeData: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    // The view model supplies the cooldown in seconds. A value of 30 labels the resend button
    // "Reenviar en 30s" and keeps it disabled until the value reaches 0.
    val cooldown = verification.resendCooldownSeconds
    val isSubmitting = verification.isSubmitting
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Verifica tu correo", style = PosTypography.Title.copy(color = DeltaColors.TextPrimary))
        Text(
            "Enviamos un código de 6 dígitos a ${verification.email}. Escríbelo para crear tu cuenta.",
            style = PosTypography.Body.copy(color = DeltaColors.TextSecondary),
        )
        Spacer(Modifier.height(16.dp))
        FormSection("Código de verificación") {
            SearchBarWithPlaceholder(
                query = code,
                onQueryChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "000000",
                enabled = !isSubmitting,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                textStyle = PosTypography.Heading.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 8.sp,
                    textAlign = TextAlign.Center,
                ),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The error chip and the info chip are independent, so both can show at once, with the
        // error above.
        verification.error?.let {
            StatusChip(it, StatusTone.Error, Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
        }
        verification.info?.let {
            StatusChip(it, StatusTone.Success, Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
        }
        // The button is enabled only with exactly six digits and no submission in progress. The
        // code is passed as typed to the VerifyCode action.
        PosButton(
            text = "Verificar y crear cuenta",
            onClick = { onVerify(code) },
            modifier = Modifier.fillMaxWidth(),
            style = ButtonStyle.Primary,
            enabled = !isSubmitting && code.length == 6,
            leadingIcon = if (isSubmitting) {
                { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
            } else {
                null
            },
        )
        Spacer(Modifier.height(8.dp))
        // The resend button is enabled only when the cooldown is exactly 0 and no submission is
        // running.
        PosButton(
            text = if (cooldown > 0) "Reenviar en ${cooldown}s" else "Reenviar código",
            onClick = onResend,
            modifier = Modifier.fillMaxWidth(),
            style = ButtonStyle.Ghost,
            enabled = !isSubmitting && cooldown == 0,
        )
        // Sends BackToRegisterForm. The form reappears with its remembered values intact.
        PosButton(
            text = "Cambiar mis datos",
            onClick = onChangeData,
            modifier = Modifier.fillMaxWidth(),
            style = ButtonStyle.Ghost,
            enabled = !isSubmitting,
        )
    }
}

/**
 * Stacks a bold title, the caller's content and an optional error text, spaced 4dp apart. The
 * error defaults to null for sections that have no validation field.
 */
@Composable
private fun FormSection(title: String, error: String? = null, content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = PosTypography.Body.copy(color = DeltaColors.TextPrimary, fontWeight = FontWeight.SemiBold))
        content()
        if (error != null) {
            Text(error, style = PosTypography.Body.copy(color = DeltaColors.Danger))
        }
    }
}

/**
 * Wraps the phone input in a FormSection. The input has no digit filter, so spaces and symbols are
 * kept. Anything past 24 characters, including a long paste, is cut off before the value reaches
 * the caller.
 */
@Composable
private fun PhoneFieldSection(value: String, onValueChange: (String) -> Unit, error: String?, enabled: Boolean) {
    FormSection("WhatsApp", error) {
        SearchBarWithPlaceholder(
            query = value,
            onQueryChange = { onValueChange(it.take(24)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "55 1234 5678",
            enabled = enabled,
            isError = error != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        // The helper text sits inside the section, so a validation error shows below this text and
        // not directly under the input.
        Text(
            "Por aquí te ayudamos a activar tu cuenta y a resolver dudas.",
            style = PosTypography.Body.copy(color = DeltaColors.TextSecondary),
        )
    }
}

@Composable
private fun PasswordStrengthBar(strength: StrengthLevel) {
    // The when has no else branch, so these three cases cover every strength level. Each level
    // maps to a segment count, a color and a label. For example, Fair fills 2 of the 3 segments in
    // the warning color.
    val (filledSegments, color, label) = when (strength) {
        StrengthLevel.Weak -> Triple(1, DeltaColors.Danger, "Débil")
        StrengthLevel.Fair -> Triple(2, DeltaColors.Warning, "Regular")
        StrengthLevel.Strong -> Triple(3, DeltaColors.Success, "Fuerte")
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A segment gets the level's color when its index is below the filled count, and the
        // border color otherwise. For Fair, indices 0 and 1 are colored and index 2 is not.
        for (index in 0 until 3) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(4.dp)
                    .background(if (index < filledSegments) color else DeltaColors.Border, PosShapes.small),
            )
        }
        Spacer(Modifier.width(6.dp))
        Text(label, style = PosTypography.Body.copy(color = color, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Builds one annotated text with two clickable spans. Both spans share the same underlined
 * primary-color style.
 */
@Composable
private fun TermsAgreement() {
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = DeltaColors.Primary,
            fontWeight = FontWeight.SemiBold,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val text = buildAnnotatedString {
        append("Al continuar aceptas los ")
        // The listener is remembered so the same instance is reused across recompositions. A click
        // opens the terms page.
        withLink(LinkAnnotation.Clickable("terminos", linkStyles, remember { LinkInteractionListener { openTermsLink() } })) {
            append("Términos")
        }
        append(" y el ")
        // Same pattern as above, opening the privacy notice instead.
        withLink(LinkAnnotation.Clickable("privacidad", linkStyles, remember { LinkInteractionListener { openPrivacyLink() } })) {
            append("Aviso de privacidad")
        }
        append(". Te escribiremos por WhatsApp para ayudarte a activar tu cuenta y darte soporte; puedes darte de baja de los mensajes comerciales cuando quieras.")
    }
    Text(text, style = PosTypography.Body.copy(color = DeltaColors.TextSecondary))
}

/**
 * Opens the fixed terms page in the browser through BrowserLauncher.
 */
private fun openTermsLink() {
    BrowserLauncher.openUrl("https://ventix.example/legal/terminos")
}

/**
 * Opens the fixed privacy notice page in the browser through BrowserLauncher.
 */
private fun openPrivacyLink() {
    BrowserLauncher.openUrl("https://ventix.example/legal/privacidad")
}
