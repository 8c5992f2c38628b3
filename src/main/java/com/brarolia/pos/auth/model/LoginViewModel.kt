/*
 * Drives the sign-in screen's authentication flows: login, registration with an emailed code,
 * session refresh and restore, tenant re-bind confirmation and logout. Callers send AuthAction
 * values to onIntent. It validates locally where it can, publishes Loading, then launches a
 * coroutine on the supplied scope that calls AuthService and maps the result into one
 * MutableStateFlow of AuthState. One-off notices travel separately through a buffered channel.
 * Most branches check the current state before acting. Plain fields carry work between calls: the
 * response awaiting re-bind confirmation, two re-entry flags and the countdown job.
 */
package com.brarolia.pos.auth.model

import com.brarolia.pos.auth.api.AuthService
import com.brarolia.pos.auth.api.LoginOutcome
import com.brarolia.pos.auth.api.StoredTokens
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.core.logging.NoOpLogger
import com.brarolia.pos.shared.api.dto.LoginRequest
import com.brarolia.pos.shared.api.dto.LoginResponse
import com.brarolia.pos.shared.api.dto.RegisterStartRequest
import com.brarolia.pos.shared.api.util.MxPhone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Every coroutine here is launched in the injected scope, so that scope bounds pending backend
 * calls and the resend ticker.
 */
class LoginViewModel(
    private val authRepository: AuthService,
    private val pinAuthenticator: RegisterFormValidator,
    private val loginFieldValidator: LoginFormValidator,
    private val preferences: TenantBinding,
    private val scope: CoroutineScope,
    private val onLoginSuccess: () -> Unit = {},
    private val onLogout: () -> Unit = {},
    // Receives the tenant and user identity once a session is established. No-op by default.
    private val identityTracker: Logger = NoOpLogger,
) {
    // Starts at Idle and is the single source of screen state; every branch and helper writes only
    // here.
    private val state = MutableStateFlow<AuthState>(AuthState.Idle)
    val stateFlow: StateFlow<AuthState> = state.asStateFlow()

    // BUFFERED lets trySend succeed with no active collector until the buffer fills; receiveAsFlow
    // hands each event to just one collector.
    private val events = Channel<SessionEvent>(Channel.BUFFERED)
    val eventFlow: Flow<SessionEvent> = events.receiveAsFlow()

    // Held temporarily while a tenant re-bind is pending user confirmation.
    private var pendingResponse: LoginResponse? = null

    // Guard so only one forced logout runs at a time.
    private var isBusy = false

    // Guard so only one session refresh runs at a time.
    private var isResending = false

    // Resend cooldown timer job; cancelled on leaving the email-code verify step.
    private var countdownJob: Job? = null

    // Returns at once; results of launched work arrive later as state changes or events.
    fun onIntent(intent: AuthAction) {
        when (intent) {
            is AuthAction.Register -> {
                // Local pre-validation: fail fast on an invalid form before calling the backend.
                val validation = pinAuthenticator.validateRegister(
                    businessName = intent.businessName,
                    adminName = intent.adminName,
                    adminEmail = intent.adminEmail,
                    adminPhone = intent.adminPhone,
                    adminPassword = intent.adminPassword,
                    confirmPassword = intent.confirmPassword,
                )
                // A failed check stores the whole validation result for field errors, with no
                // Loading and no network call.
                if (!validation.isValid) {
                    state.value = AuthState.RegisterValidationFailed(validation)
                    return
                }
                // This trimmed, lowercased address is what the code step keeps, so VerifyCode and
                // ResendCode send it; the request below carries adminEmail as typed.
                val email = intent.adminEmail.trim().lowercase()
                state.value = AuthState.Loading
                scope.launch {
                    authRepository.startRegistration(
                        RegisterStartRequest(
                            businessName = intent.businessName,
                            adminName = intent.adminName,
                            adminEmail = intent.adminEmail,
                            password = intent.adminPassword,
                            // Normalize the phone number before sending it.
                            adminPhone = MxPhone.normalize(intent.adminPhone),
                            fiscalRfc = intent.fiscalRfc,
                            fiscalAddress = intent.fiscalAddress,
                            platform = "desktop",
                        ),
                    ).onSuccess {
                        // Success opens the code step and starts a 60-second resend cooldown.
                        state.value = AuthState.AwaitingEmailCode(EmailVerification(email = email))
                        startResendCountdown(EMAIL_CODE_RESEND_COOLDOWN_SECONDS)
                    }.onFailure {
                        state.value = AuthState.Error(AuthErrors.messageFor(it))
                    }
                }
            }

            is AuthAction.VerifyCode -> {
                // Ignored unless the screen is on the code step.
                val v = (state.value as? AuthState.AwaitingEmailCode)?.verification ?: return
                // isSubmitting is set synchronously on the next line, so a second VerifyCode
                // arriving before the call resolves is dropped.
                if (v.isSubmitting) return
                state.value = AuthState.AwaitingEmailCode(v.copy(isSubmitting = true, error = null, info = null))
                scope.launch {
                    authRepository.verifyCode(v.email, intent.code)
                        .onSuccess {
                            // The ticker is stopped first because handleAuthResult moves state to
                            // Authenticated or TenantConflict.
                            cancelCountdown()
                            // The code matched and a session was issued; reuse the shared success handler.
                            handleAuthResult(it)
                        }
                        .onFailure {
                            // Goes through updateVerification, so if the user already left the
                            // code step the error is discarded.
                            updateVerification { cur -> cur.copy(isSubmitting = false, error = AuthErrors.messageFor(it)) }
                        }
                }
            }

            is AuthAction.ResendCode -> {
                val email = (state.value as? AuthState.AwaitingEmailCode)?.verification?.email ?: return
                scope.launch {
                    authRepository.resendCode(email)
                        .onSuccess {
                            updateVerification { it.copy(info = "Te enviamos un código nuevo.", error = null) }
                            // Restarts the cooldown at 60, replacing any ticker still running.
                            startResendCountdown(EMAIL_CODE_RESEND_COOLDOWN_SECONDS)
                        }
                        .onFailure {
                            // Surface the error and resync the countdown when the server says when to retry.
                            updateVerification { cur -> cur.copy(error = AuthErrors.messageFor(it), info = null) }
                            // If no retry-after is reported, the current countdown keeps running
                            // unchanged.
                            AuthErrors.retryAfterSecondsOf(it)?.let { secs -> startResendCountdown(secs) }
                        }
                }
            }

            AuthAction.BackToRegisterForm -> {
                // Only acts from the code step; anywhere else it does nothing.
                if (state.value is AuthState.AwaitingEmailCode) {
                    cancelCountdown()
                    state.value = AuthState.Idle
                }
            }

            is AuthAction.Login -> {
                val result = loginFieldValidator.validateLogin(intent.tenantSlug, intent.email, intent.password)
                if (!result.valid) {
                    state.value = AuthState.LoginValidationFailed(result)
                    return
                }

                val request = LoginRequest(
                    tenantSlug = intent.tenantSlug,
                    email = intent.email,
                    password = intent.password,
                )

                state.value = AuthState.Loading
                scope.launch {
                    authRepository.login(request)
                        .onSuccess { handleAuthResult(it) }
                        .onFailure { state.value = AuthState.Error(it.message ?: "Credenciales invalidas") }
                }
            }

            AuthAction.RefreshSession -> {
                // Runs only while Authenticated and not already refreshing; the flag is set before
                // launching.
                if (isResending || state.value !is AuthState.Authenticated) return
                isResending = true
                scope.launch {
                    try {
                        // An early return@launch still passes through finally, so the flag is
                        // cleared even with no stored tokens.
                        val tokens = authRepository.getStoredTokens() ?: return@launch
                        val refreshToken = tokens.refreshToken ?: return@launch
                        authRepository.refreshSession(refreshToken)
                            .onSuccess { response ->
                                // Only update if we were still Authenticated when the call resolved.
                                if (state.value is AuthState.Authenticated) {
                                    // The fresh response replaces the user, tenant and business
                                    // fields of the session.
                                    state.value = response.toAuthenticated()
                                }
                            }
                        // Failures are ignored.
                    } finally {
                        isResending = false
                    }
                }
            }

            // Unconditional; it changes only state, leaving pendingResponse and any countdown job
            // as they are.
            AuthAction.ClearValidation -> state.value = AuthState.Idle

            AuthAction.ConfirmRebind -> {
                val response = pendingResponse
                // Without a held response (for example after CancelRebind) it just returns to
                // Idle.
                if (response == null) {
                    state.value = AuthState.Idle
                    return
                }
                state.value = AuthState.Loading
                scope.launch {
                    // Persisting the held response is what commits the switch. pendingResponse is
                    // cleared only on success, so after an error another ConfirmRebind retries
                    // with the same response.
                    authRepository.persistSession(response)
                        .onSuccess { persisted ->
                            pendingResponse = null
                            // Same callback pair, in the same order, as on a direct login, before
                            // state becomes Authenticated.
                            onLoginSuccess()
                            onLogout()
                            state.value = persisted.toAuthenticated()
                        }
                        .onFailure {
                            state.value = AuthState.Error(
                                it.message ?: "No se pudieron borrar los datos locales. Intenta de nuevo.",
                            )
                        }
                }
            }

            AuthAction.CancelRebind -> {
                // Drops the held response without persisting anything.
                pendingResponse = null
                state.value = AuthState.Idle
            }

            is AuthAction.ForceLoggedOut -> {
                // Ignore if already on login or a forced logout is already running.
                if (isBusy || state.value is AuthState.Idle) return
                // Set synchronously and cleared as the coroutine's last step.
                isBusy = true
                pendingResponse = null
                scope.launch {
                    authRepository.logout()
                    onLoginSuccess()
                    onLogout()
                    state.value = AuthState.Idle
                    // The trySend result is ignored, so the notice is lost if the buffer is full.
                    events.trySend(SessionEvent.SessionRevokedNotice(deviceLabel = intent.deviceLabel))
                    isBusy = false
                }
            }

            // Restores a session from stored tokens. With none, the screen falls back to Idle.
            AuthAction.CheckSession -> scope.launch {
                // Bind the real tenant first.
                preferences.bindFromAuthToken()

                val tokens = authRepository.getStoredTokens()
                if (tokens == null) {
                    // No stored session: treat as logged out.
                    state.value = AuthState.Idle
                } else {
                    // Store the token state again
                    authRepository.storeTokens(tokens.accessToken, tokens.permissionsVersion)

                    // Set identity context
                    identityTracker.setContext(tenant = tokens.tenantId, detail = tokens.user.id)

                    // Set the authenticated state
                    state.value = tokens.toSessionState()
                }
            }

            // Unlike ForceLoggedOut there is no guard: it runs from any state and emits LoggedOut
            // instead of a revocation notice.
            AuthAction.Logout -> scope.launch {
                authRepository.logout()
                onLoginSuccess()
                onLogout()
                state.value = AuthState.Idle
                events.trySend(SessionEvent.LoggedOut)
            }
        }
    }

    // Cancels the running resend-countdown ticker, if any.
    private fun cancelCountdown() {
        // Cancellation takes effect at the ticker's delay, so no further tick is written.
        countdownJob?.cancel()
        countdownJob = null
    }

    // Replaces the verification sub-state iff we're still AwaitingEmailCode (no-op otherwise).
    private fun updateVerification(transform: (EmailVerification) -> EmailVerification) {
        // The safe cast makes late results harmless once the user has moved off the code step.
        val s = state.value as? AuthState.AwaitingEmailCode ?: return
        state.value = AuthState.AwaitingEmailCode(transform(s.verification))
    }

    // Sets the resend cooldown and (re)starts a 1Hz countdown that ticks it to 0. Cancels any prior ticker.
    private fun startResendCountdown(seconds: Int) {
        cancelCountdown()
        updateVerification { it.copy(resendCooldownSeconds = seconds) }
        // A non-positive value, such as a retry-after of 0, leaves the cooldown at that value and
        // starts no ticker.
        if (seconds <= 0) return
        // With 60 seconds the cooldown reads 60, then 59 after one second, down to 0 after sixty
        // seconds, when the loop ends. State is checked after each delay so a ticker outliving the
        // code step stops quietly.
        countdownJob = scope.launch {
            var remaining = seconds
            while (remaining > 0) {
                delay(1_000)
                remaining -= 1
                if (state.value !is AuthState.AwaitingEmailCode) return@launch
                updateVerification { it.copy(resendCooldownSeconds = remaining) }
            }
        }
    }

    // Shared by Login and VerifyCode, so both paths finish a successful sign-in the same way.
    private fun handleAuthResult(outcome: LoginOutcome) {
        when (outcome) {
            is LoginOutcome.Authenticated -> {
                pendingResponse = null
                identityTracker.setContext(tenant = outcome.response.tenantId, detail = outcome.response.user.id)
                onLoginSuccess()
                onLogout()
                // Post-login notice when a new device was admitted.
                if (outcome.newDeviceUnderFree) events.trySend(SessionEvent.ShowFreeDeviceNotice)
                state.value = outcome.response.toAuthenticated()
            }
            is LoginOutcome.TenantMismatch -> {
                // On a mismatch nothing is persisted and no callbacks run; ConfirmRebind or
                // CancelRebind later resolves the held response.
                pendingResponse = outcome.response
                state.value = AuthState.TenantConflict(
                    boundBusinessName = outcome.boundBusinessName,
                    incomingBusinessName = outcome.response.businessName,
                )
            }
        }
    }

    // Used by handleAuthResult, RefreshSession and ConfirmRebind to turn a backend response into
    // the session state.
    private fun LoginResponse.toAuthenticated() =
        AuthState.Authenticated(
            user = user,
            tenantId = tenantId,
            tenantSlug = tenantSlug,
            businessName = businessName,
        )

    // Used only by CheckSession, which builds the session from stored tokens rather than a fresh
    // response.
    private fun StoredTokens.toSessionState() =
        AuthState.Authenticated(
            user = user,
            tenantId = tenantId,
            tenantSlug = tenantSlug,
            // Fall back to the slug when no business name is stored.
            businessName = businessName ?: tenantSlug,
        )

    private companion object {
        // Applied after registration and after a successful resend; on a failed resend a server
        // retry-after value replaces it.
        const val EMAIL_CODE_RESEND_COOLDOWN_SECONDS = 60
    }
}
