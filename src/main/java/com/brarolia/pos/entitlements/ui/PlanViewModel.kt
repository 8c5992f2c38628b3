/*
 * Holds the plan screen's state in a StateFlow that only this class writes, and turns each
 * dispatched intent into a state change. Load reads the plan and expiry sources right away on the
 * caller's thread. Refresh sets a busy flag and then launches a coroutine in the given scope. That
 * coroutine awaits refreshSource, reloads the plan and expiry into state, and sends one effect
 * built from the result over a buffered channel.
 */
package com.brarolia.pos.entitlements.ui

import com.brarolia.pos.core.license.LicenseStatus
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.shared.api.entitlements.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * ViewModel + MVI for the "mi plan" screen: shows the device's current plan and lets the user
 * re-check it. State flows down; `PlanIntent`s flow up through [dispatch]; one-shot `UiEffect`s
 * (navigation, messages) are sent over a `Channel`.
 *
 * The plan, its expiry and the refresh are read through injected sources.
 */
class PlanViewModel internal constructor(
    private val planSource: () -> Plan,
    private val expiresAtSource: () -> Long?,
    private val refreshSource: suspend () -> LicenseStatus,
    private val scope: CoroutineScope,
) {

    /**
     * The defaults (GRATUITO, no expiry, not refreshing) are what collectors see until Load or a
     * Refresh fills in real values.
     */
    data class State(
        val plan: Plan = Plan.GRATUITO,
        val expiresAtMillis: Long? = null,
        val isRefreshing: Boolean = false,
    )

    sealed interface PlanIntent {
        /** Pull the current plan/expiry into state without a network call. */
        data object Load : PlanIntent
        /** Re-check the plan now. */
        data object Refresh : PlanIntent
    }

    sealed interface UiEffect {
        data class ShowMessage(val text: String, val variant: StatusTone) : UiEffect
        data object NavigateToLogin : UiEffect
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Because effects come out through receiveAsFlow, each effect reaches only one collector.
     * trySend does not wait, so an effect is dropped if the buffer is full.
     */
    private val effectChannel = Channel<UiEffect>(Channel.BUFFERED)
    val effects: Flow<UiEffect> = effectChannel.receiveAsFlow()

    fun dispatch(intent: PlanIntent) {
        when (intent) {
            // Load copies the current state, so an isRefreshing flag that is already true stays
            // true while a refresh runs.
            PlanIntent.Load -> mutableState.value = mutableState.value.copy(
                plan = planSource(),
                expiresAtMillis = expiresAtSource(),
            )
            PlanIntent.Refresh -> {
                // A Refresh sent while one is still running returns here, so only one refresh
                // coroutine runs at a time.
                if (mutableState.value.isRefreshing) return
                mutableState.value = mutableState.value.copy(isRefreshing = true)
                scope.launch {
                    val status = refreshSource()
                    // The plan and expiry are read again after refreshSource returns, so the state
                    // shows the result of the refresh, and isRefreshing is cleared in the same
                    // write.
                    mutableState.value = State(
                        plan = planSource(),
                        expiresAtMillis = expiresAtSource(),
                        isRefreshing = false,
                    )
                    effectChannel.trySend(status.toUiEffect())
                }
            }
        }
    }

    private fun LicenseStatus.toUiEffect(): UiEffect = when (this) {
        LicenseStatus.Updated -> {
            // The success text depends on the plan as it stands after the refresh. For example,
            // NEGOCIO gives "¡Plan Negocio activo!".
            val text = when (planSource()) {
                Plan.SOLO -> "¡Plan Solo activo!"
                Plan.NEGOCIO -> "¡Plan Negocio activo!"
                Plan.GRATUITO -> "Tu plan está activo."
            }
            UiEffect.ShowMessage(text, StatusTone.Success)
        }
        LicenseStatus.Unchanged -> UiEffect.ShowMessage("Tu plan ya está al día.", StatusTone.Info)
        is LicenseStatus.Rejected -> UiEffect.ShowMessage(reason, StatusTone.Error)
        LicenseStatus.Offline -> UiEffect.ShowMessage("Sin conexión. Intenta de nuevo más tarde.", StatusTone.Warning)
        // This is the only status that asks for navigation rather than a message.
        LicenseStatus.NeedsLogin -> UiEffect.NavigateToLogin
        LicenseStatus.Revoked -> UiEffect.ShowMessage(
            "Tu plan de pago fue desactivado. Si crees que es un error, contáctanos.",
            StatusTone.Error,
        )
    }
}
