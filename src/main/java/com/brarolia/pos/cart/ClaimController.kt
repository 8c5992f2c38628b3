package com.brarolia.pos.cart

import com.brarolia.pos.sync.CajaSessionClaimer
import com.brarolia.pos.sync.DeviceLockState
import com.brarolia.pos.feature.claim.presentation.ClaimMode as ErrorMapper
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
 * Gestiona el claim de la sesión de caja.
 *
 * - Tracks claim mode: PROPIA / AJENA / DESCONOCIDA
 * - Handles dispatch of SessionAction (Claim, Cancel, MoveHere)
 * - Exposes the claim state and mode as StateFlows
 */
class ClaimController(
    private val terminal: CajaSessionClaimer,
    private val scope: CoroutineScope,
    private val maxRetries: Int = 3,
    private val timeoutMillis: Long = 2000,
    private val stateProvider: () -> ErrorMapper = { ErrorMapper.DESCONOCIDA },
    private val onModeChanged: (ErrorMapper) -> Unit = {}
) {
    private val _claimState = MutableStateFlow<ClaimState>(ClaimState.Ready)
    val claimStateFlow: StateFlow<ClaimState> = _claimState.asStateFlow()

    private val _commandFlow = Channel<ExitRequest>(Channel.BUFFERED)
    val commandFlow: Flow<ExitRequest> = _commandFlow.receiveAsFlow()

    private var _isOwner = false

    // isOwnedFlow tells whether the current mode is PROPIA; setMode keeps it in step with modeFlow.
    private val _isOwnedFlow = MutableStateFlow(stateProvider() == ErrorMapper.PROPIA)
    val isOwnedFlow: StateFlow<Boolean> = _isOwnedFlow.asStateFlow()

    /** Internal mode state that drives both _isOwnedFlow and onModeChanged. */
    private val _modeFlow = MutableStateFlow(stateProvider())
    val modeFlow: StateFlow<ErrorMapper> = _modeFlow.asStateFlow()

    private var retryJob: Job? = null
    private var retryCount = 0

    /**
     * Single source of truth for mode updates.
     * Updates _modeFlow first, then derives _isOwnedFlow from it.
     */
    private fun setMode(mode: ErrorMapper) {
        // onModeChanged fires only on a real change; StateFlow already ignores equal writes to
        // _isOwnedFlow.
        if (_modeFlow.value != mode) {
            _modeFlow.value = mode
            onModeChanged(mode)
        }
        // _isOwnedFlow is always derived from _modeFlow (single source of truth).
        // Using mode == PROPIA ensures we don't depend on previous values.
        _isOwnedFlow.value = mode == ErrorMapper.PROPIA
    }

    fun dispatch(action: SessionAction) {
        when (action) {
            is SessionAction.Claim -> {
                // Also skipped when already owner; a fresh Claim resets the retry budget.
                if (action.online && action.cloudSync && !_isOwner &&
                    _claimState.value !is ClaimState.Claiming) {
                    retryCount = 0
                    startClaim(silent = false)
                }
            }
            SessionAction.MoveHere -> {
                // MoveHere skips the online, cloud sync and owner checks; only an in-flight claim
                // blocks it.
                if (_claimState.value !is ClaimState.Claiming) {
                    startClaim(silent = true)
                }
            }
            SessionAction.Cancel -> {
                cancelRetry()
                _isOwner = false
                setMode(ErrorMapper.AJENA)
                _claimState.value = ClaimState.Ready
                // trySend never suspends; if the buffer is full, the exit request is dropped.
                _commandFlow.trySend(ExitRequest.ExitPos)
            }
        }
    }

    fun reset() {
        cancelRetry()
        retryCount = 0
        _isOwner = false
        // Unlike release(), reset returns to DESCONOCIDA and restores the full retry budget.
        setMode(ErrorMapper.DESCONOCIDA)
        _claimState.value = ClaimState.Ready
    }

    fun release() {
        cancelRetry()
        _isOwner = false
        setMode(ErrorMapper.AJENA)
        _claimState.value = ClaimState.Ready
    }

    suspend fun checkOwnership(online: Boolean, cloudSync: Boolean): Boolean {
        if (!online || !cloudSync) return true
        val result = terminal.claimSession(false)
        handleResult(result, silent = false)
        // Being offline or without cloud sync counts as owned; Unavailable also returns true.
        return result !is DeviceLockState.Conflict
    }

    private fun startClaim(silent: Boolean) {
        // Cancelling first leaves no delayed retry to fire after this claim.
        cancelRetry()
        _claimState.value = ClaimState.Claiming
        scope.launch {
            val result = terminal.claimSession(silent)
            handleResult(result, silent = silent)
        }
    }

    private fun handleResult(result: DeviceLockState, silent: Boolean) {
        when (result) {
            DeviceLockState.Granted -> {
                cancelRetry()
                _isOwner = true
                setMode(ErrorMapper.PROPIA)
                _claimState.value = ClaimState.Ready
            }
            is DeviceLockState.Conflict -> {
                cancelRetry()
                _isOwner = false
                setMode(ErrorMapper.AJENA)
                _claimState.value = ClaimState.Conflict(result.activeDeviceLabel)
            }
            DeviceLockState.Unavailable -> {
                _claimState.value = ClaimState.Ready
                // Silent claims never schedule retries; they settle on Ready after one attempt.
                if (!silent) {
                    scheduleRetry()
                }
            }
        }
    }

    private fun scheduleRetry() {
        // retryCount is reset only by Claim and reset(), so MoveHere and release keep the budget
        // already used.
        if (retryCount >= maxRetries) return
        retryCount++
        retryJob = scope.launch {
            // Backoff grows linearly with the attempt number: with the defaults, the waits are
            // 2000, 4000 and 6000 ms.
            delay(timeoutMillis * retryCount.toLong())
            // A claim may have succeeded or started during the wait; skipping here avoids a second
            // concurrent claim.
            if (_isOwner || _claimState.value is ClaimState.Claiming) return@launch
            _claimState.value = ClaimState.Claiming
            val result = terminal.claimSession(false)
            handleResult(result, silent = false)
        }
    }

    private fun cancelRetry() {
        retryJob?.cancel()
        retryJob = null
    }

    companion object {
        /**
         * Normaliza el String crudo al ErrorMapper type-safe.
         * Valores desconocidos o nulos dan DESCONOCIDA.
         *
         * @param raw Valor crudo ("true", "false", nombre de enum o vacío)
         * @return ErrorMapper correspondiente
         */
        fun fromString(raw: String?): ErrorMapper {
            // Matching is case-sensitive; null, "false" and empty all give DESCONOCIDA, never
            // AJENA.
            return when (raw) {
                "true" -> ErrorMapper.PROPIA
                "false", "" -> ErrorMapper.DESCONOCIDA
                else -> {
                    // Exact enum name match
                    ErrorMapper.entries.find {
                        it.name == raw
                    } ?: ErrorMapper.DESCONOCIDA
                }
            }
        }
    }
}
