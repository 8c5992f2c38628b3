/*
 * Drives an unlink screen through the single entry point onIntent. Load reads the bound tenant
 * synchronously into state. UnlinkAndWipe runs the four teardown steps in a coroutine on the
 * injected scope. Screen data is published through the state StateFlow, and the one-off completion
 * signal goes through the events SharedFlow. The isWiping flag in state both blocks repeated
 * unlink requests and reports progress, and a successful run resets state to defaults before
 * emitting.
 */
package com.brarolia.pos.entitlements.ui

import com.brarolia.pos.core.binding.LocalDataWiper
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.session.AuthSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the bound business name and performs the destructive unlink:
 *
 *   1. [LocalDataWiper.resetLocalData] — clear the local data.
 *   2. [TenantBinding.unbind] — forget the binding.
 *   3. [AuthSession.clearSession] — clear the local session.
 *   4. [LicenseProvider.refresh] — refresh the license state.
 *
 * Emits [Effect.Unlinked] once the wipe completes.
 */
class UnlinkViewModel(
    private val linkRepository: TenantBinding,
    private val wiper: LocalDataWiper,
    private val localStore: AuthSession,
    private val database: LicenseProvider,
    private val scope: CoroutineScope,
) {

    data class State(
        val boundBusinessName: String? = null,
        val isWiping: Boolean = false,
        val error: String? = null,
    )

    sealed interface Intent {
        /** Load the bound business name into state. */
        data object Load : Intent

        /** Wipe local data, forget the binding, clear the session and refresh the license. */
        data object UnlinkAndWipe : Intent
    }

    sealed interface Effect {
        data object Unlinked : Effect
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Holds up to 16 undelivered effects, so tryEmit does not suspend, and the oldest is dropped
     * when the buffer is full. Replay is zero, so an Unlinked emitted while nothing collects is
     * lost.
     */
    private val eventFlow = MutableSharedFlow<Effect>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<Effect> = eventFlow.asSharedFlow()

    fun onIntent(intent: Intent) {
        when (intent) {
            Intent.Load -> {
                // A blank business name falls back to the slug, while a null tenant or a null name
                // leaves boundBusinessName null.
                val tenant = linkRepository.readBoundTenant()
                mutableState.value = mutableState.value.copy(
                    boundBusinessName = tenant?.businessName?.ifBlank { tenant.slug },
                )
            }

            Intent.UnlinkAndWipe -> {
                // A second UnlinkAndWipe arriving while a wipe is in progress returns without
                // launching another one.
                if (mutableState.value.isWiping) return
                mutableState.value = mutableState.value.copy(isWiping = true, error = null)
                scope.launch {
                    // The steps run in order and stop at the first exception, and steps that
                    // already finished are not undone.
                    try {
                        wiper.resetLocalData()
                        linkRepository.unbind()
                        localStore.clearSession()
                        database.refresh()
                        // A fresh State also clears boundBusinessName, so a later Load is needed
                        // to show a tenant again.
                        mutableState.value = State()
                        eventFlow.tryEmit(Effect.Unlinked)
                    } catch (e: Exception) {
                        // The previous boundBusinessName is kept, and resetting isWiping to false
                        // lets the user retry the unlink.
                        mutableState.value = mutableState.value.copy(
                            isWiping = false,
                            error = "No se pudieron borrar los datos: ${e.message}",
                        )
                    }
                }
            }
        }
    }
}
