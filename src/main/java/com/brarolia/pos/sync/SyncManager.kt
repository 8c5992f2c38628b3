/*
 * Drives an offline-first outbox: queued events are read from OutboxRepository, grouped by
 * endpoint, posted as JSON-array batches over Ktor, and each row is then marked sent, failed with
 * backoff, dead or blocked according to the response. start wires the background loops
 * (connectivity, a 30-second refresh, a pending-changes trigger and a 5-minute heartbeat). Those
 * loops funnel uploads through startSyncJob, so at most one job is tracked as active. The
 * observable SyncState is shared by all these coroutines and its counts are reloaded through
 * refreshStatus after every job. The periodic and change-driven triggers exist only after start,
 * while awaitSync and startSyncJob also work on their own.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.core.logging.LoggerStartupException
import com.brarolia.pos.core.logging.NoOpLogger
import com.brarolia.pos.core.logging.SyncTelemetry
import com.brarolia.pos.shared.api.dto.BatchEventResponseDto
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.HeartbeatRequestDto
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * The callbacks and isSyncEnabled are invoked from coroutines in scope; isSyncEnabled is read at
 * the start of each pass and each heartbeat, so changing it takes effect on the next pass without
 * restarting.
 */
class SyncManager(
    private val api: OutboxRepository,
    private val connectivity: ConnectivityObserver,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val scope: CoroutineScope,
    private val sessionIdProvider: () -> String?,
    private val onFeatureNotLicensed: () -> Unit = {},
    private val onCashNotHeld: () -> Unit = {},
    private val isSyncEnabled: () -> Boolean = { true },
    private val errorReporter: Logger = NoOpLogger,
    private val syncMetrics: SyncTelemetry = SyncTelemetry(NoOpLogger),
) {
    // pendingCount and deadCount come from refreshStatus and isOnline from the connectivity flow.
    // lastSyncAt is an ISO-8601 instant string written when a job finishes, whether processPending
    // returned or threw.
    data class SyncState(
        val isOnline: Boolean = false,
        val pendingCount: Long = 0,
        val deadCount: Long = 0,
        val isSyncing: Boolean = false,
        val lastSyncAt: String? = null,
    )

    // Several coroutines write this concurrently; the collectors use update, which re-applies the
    // copy against the latest value.
    internal val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state.asStateFlow()

    // One buffer slot with DROP_OLDEST means tryEmit never fails or suspends, so bursts collapse
    // into one pending signal for a slow collector; with replay 0, a signal sent while nobody
    // collects is lost.
    private val _syncRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // Emits only after a job that confirmed at least one event.
    val syncRequests: Flow<Unit> = _syncRequests.asSharedFlow()

    // Handle of the current sync; startSyncJob checks isActive on it to avoid a second parallel
    // upload, and awaitSync joins it.
    private var syncJob: Job? = null

    // Guards start so repeated calls don't register duplicate collectors and loops in scope.
    private var started = false

    // ignoreUnknownKeys lets batch and error responses carry extra fields; other decoding failures
    // are caught by callers through runCatching.
    private val json = Json { ignoreUnknownKeys = true }

    /** Inicia el monitoreo de conectividad y el procesado del outbox. Idempotente. */
    fun start() {
        if (started) return
        started = true

        connectivity.startMonitoring()

        // Initial counts load right away instead of waiting for the first 30-second tick.
        scope.launch { refreshStatus() }

        scope.launch {
            connectivity.online.collect { isOnline ->
                _state.update { it.copy(isOnline = isOnline) }
                // Coming online only refreshes the counts; uploads are triggered by the periodic
                // loop or by new pending changes.
                if (isOnline) refreshStatus()
            }
        }

        // Refresco periódico del estado; sincroniza si hay red.
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic sync happens 30 000 ms after start;
                // a tick during a running job is ignored by startSyncJob.
                delay(30_000)
                refreshStatus()
                if (_state.value.isOnline) startSyncJob()
            }
        }

        // Sincroniza en cuanto aparece algo nuevo en la cola.
        scope.launch {
            // Emissions arriving during an active job are dropped by startSyncJob's guard; the
            // rows they signal stay queued for a later pass.
            api.observePendingChanges().collect {
                startSyncJob()
            }
        }

        // Heartbeat de sesión cada 5 minutos.
        scope.launch {
            while (isActive) {
                delay(300_000)
                // The heartbeat reports the counts last stored by refreshStatus, not a fresh
                // query.
                val current = _state.value
                if (current.isOnline && isSyncEnabled()) {
                    // Any heartbeat failure is discarded so the loop keeps running and simply
                    // tries again after the next delay.
                    runCatching {
                        HttpStatement(
                            HttpRequestBuilder().apply {
                                url("$baseUrl/api/v1/session/heartbeat")
                                contentType(ContentType.Application.Json)
                                setBody(HeartbeatRequestDto(pendingCount = current.pendingCount, deadCount = current.deadCount))
                                method = HttpMethod.Post
                            },
                            httpClient,
                        ).execute()
                    }
                }
            }
        }
    }

    /** Dispara una sync en background (no bloquea a la UI). */
    fun startSyncJob() {
        // Calls arriving while a job is active return immediately, so concurrent triggers coalesce
        // into the run already in progress.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            _state.value = _state.value.copy(isSyncing = true)
            var accepted = 0
            try {
                accepted = processPending()
            } finally {
                _state.value = _state.value.copy(isSyncing = false, lastSyncAt = Clock.System.now().toString())
                refreshStatus()
                if (accepted > 0) _syncRequests.tryEmit(Unit)
            }
        }
    }

    /**
     * Ejecuta una sync y ESPERA a que termine, a diferencia de [startSyncJob].
     */
    suspend fun awaitSync() {
        startSyncJob()
        // If a job was already running, this waits for that job rather than starting a new one.
        syncJob?.join()
    }

    // Runs one pass in the caller's coroutine without going through syncJob; the result is the
    // number of rows marked sent.
    suspend fun processPending(): Int = sendPendingEvents()

    // region outbox

    /**
     * Envía los eventos pendientes (hasta 100 por pasada), agrupados por endpoint:
     * una request por ruta con el lote completo.
     *
     * Códigos no-200:
     * - 400 → los eventos se marcan DEAD.
     * - 403 `FEATURE_NOT_LICENSED` → avisa y detiene el sync.
     * - 409 `CAJA_NOT_HELD` → avisa y marca el lote como bloqueado.
     * - 426 → detiene el sync.
     * - Otros códigos y errores de red: fallo reintentable (backoff del evento).
     *
     * Sin conexión se detiene antes de la siguiente ruta. Al final purga los
     * eventos de más de 7 días y reporta las métricas.
     *
     * Retorna el total de eventos confirmados.
     */
    private suspend fun sendPendingEvents(): Int {
        // When sync is disabled or there is no session, returns 0 without fetching, purging or
        // reporting metrics.
        if (!isSyncEnabled()) return 0
        val sessionId = sessionIdProvider() ?: return 0
        val now = Clock.System.now().toString()
        // The same now string serves as the fetch reference time and is stamped on every row
        // marked during this pass.
        val pending = api.fetchPending(now, 100, sessionId)

        // groupBy preserves first-seen key order, so routes are posted in the order their first
        // event appears, and rows inside each batch keep their fetched order.
        val byRoute = pending.groupBy { it.eventType.endpointFor() }
        var totalAccepted = 0

        for ((path, rows) in byRoute) {
            // Connectivity is re-read before each route; rows of routes skipped here are left
            // untouched and stay pending.
            if (!connectivity.online.value) break

            val result = postBatch(path, rows, now)
            totalAccepted += result.accepted
            if (result.stop) break
        }

        // 7 * 86 400 000 ms = 604 800 000 ms, so the bound is exactly seven days before the
        // current time; the purge also runs after a batch asked to stop.
        val cutoff = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds() - 7 * 86_400_000L)
        api.purgeOlderThan(cutoff.toString())
        syncMetrics.reportSnapshot()
        return totalAccepted
    }

    /**
     * Postea el array de [rows] (todos de la misma ruta) y aplica el resultado
     * por evento. Devuelve cuántos se confirmaron; el flag `stop` indica que el
     * resto de rutas no debe enviarse (actualización requerida o función sin
     * licencia).
     */
    private suspend fun postBatch(path: String, rows: List<QueuedEvent>, now: String): BatchOutcome {
        // Each payload is inserted verbatim, so payloads {"a":1} and {"b":2} become
        // [{"a":1},{"b":2}].
        val body = rows.joinToString(prefix = "[", postfix = "]", separator = ",") { it.payload }
        return try {
            val response = HttpStatement(
                HttpRequestBuilder().apply {
                    // For example, path /api/v1/events/catalog posts to baseUrl followed by
                    // /api/v1/events/catalog/batch.
                    url("$baseUrl$path/batch")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                    method = HttpMethod.Post
                },
                httpClient,
            ).execute()
            val status = response.status.value

            when (status) {
                200 -> {
                    val text = response.bodyAsText()
                    BatchOutcome(stop = false, accepted = applyBatchResults(text, rows, now))
                }
                // Stops the remaining routes and leaves these rows' state unchanged.
                426 -> BatchOutcome(stop = true, accepted = 0)
                400 -> {
                    val text = response.bodyAsText()
                    syncMetrics.recordFailed(rows.size)
                    // A 400 applies to the whole batch: every row is marked dead with the same
                    // response text.
                    rows.forEach { markDead(it, "400: $text") }
                    BatchOutcome(stop = false, accepted = 0)
                }
                403 -> {
                    val text = response.bodyAsText()
                    // Only the FEATURE_NOT_LICENSED code stops the run, and its rows are not
                    // marked; any other or undecodable 403 body becomes a retryable failure per
                    // row.
                    if (parseErrorCode(text) == "FEATURE_NOT_LICENSED") {
                        onFeatureNotLicensed()
                        BatchOutcome(stop = true, accepted = 0)
                    } else {
                        syncMetrics.recordFailed(rows.size)
                        rows.forEach { handleFailure(it, now, retryable = true, reason = "403: $text") }
                        BatchOutcome(stop = false, accepted = 0)
                    }
                }
                409 -> {
                    val text = response.bodyAsText()
                    when (parseErrorCode(text)) {
                        // Caja no retenida: avisa y marca el lote entero como bloqueado.
                        "CAJA_NOT_HELD" -> {
                            onCashNotHeld()
                            // Blocked rows are not counted as failures in the metrics, and the
                            // loop continues with the next route.
                            rows.forEach { api.markBlocked(it.id, now, reason = "409: $text") }
                            BatchOutcome(stop = false, accepted = 0)
                        }
                        else -> {
                            syncMetrics.recordFailed(rows.size)
                            rows.forEach { handleFailure(it, now, retryable = true, reason = "409: $text") }
                            BatchOutcome(stop = false, accepted = 0)
                        }
                    }
                }
                else -> {
                    syncMetrics.recordFailed(rows.size)
                    // The status and body text form the stored reason, e.g. "503: " followed by
                    // the server body.
                    rows.forEach { handleFailure(it, now, retryable = true, reason = "$status: ${response.bodyAsText()}") }
                    BatchOutcome(stop = false, accepted = 0)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            syncMetrics.recordFailed(rows.size)
            rows.forEach { handleFailure(it, now, retryable = true, reason = "Network error: ${e.message}") }
            BatchOutcome(stop = false, accepted = 0)
        }
    }

    /**
     * Aplica el resultado evento a evento de un 200. Un evento sin entrada en
     * `results` se trata como fallo reintentable.
     */
    private suspend fun applyBatchResults(body: String, rows: List<QueuedEvent>, now: String): Int {
        // An undecodable body or missing results list yields an empty map, so every row takes the
        // null branch and is retried; if two results share an eventId, associateBy keeps the last.
        val byId = runCatching { json.decodeFromString<BatchEventResponseDto>(body) }
            .getOrNull()?.results?.associateBy { it.eventId }
            .orEmpty()
        var accepted = 0
        for (event in rows) {
            val result = byId[event.id]
            when {
                result == null -> {
                    syncMetrics.recordFailed()
                    handleFailure(event, now, retryable = true, reason = "200 sin resultado en el lote")
                }
                result.accepted -> {
                    // Only accepted rows increase the count returned to postBatch and feed the
                    // data-age metric.
                    api.markSent(event.id, now)
                    accepted++
                    syncMetrics.recordDataAge(event.createdAt)
                }
                else -> {
                    syncMetrics.recordFailed()
                    // Non-retryable rejections go straight to markDead; retryable ones get a
                    // backoff through handleFailure.
                    if (!result.retryable) markDead(event, reason = "Rechazo definitivo: ${result.message}")
                    else handleFailure(event, now, retryable = true, reason = "Rechazado: ${result.message}")
                }
            }
        }
        return accepted
    }

    /** Marca un evento como DEAD y lo reporta al [errorReporter]. */
    private suspend fun markDead(row: QueuedEvent, reason: String) {
        api.markDead(row.id, reason)
        errorReporter.logException(
            LoggerStartupException("Evento ${row.eventType} rechazado en definitiva (DEAD): $reason"),
        )
    }

    private suspend fun handleFailure(row: QueuedEvent, now: String, retryable: Boolean, reason: String) {
        // With retryable false the next retry is set to now instead of a backoff instant.
        val nextRetry = if (retryable) nextRetryTime(row.retryCount) else now
        api.markFailed(row.id, now, nextRetry, reason)

        // Los fallos terminales (no-reintentable o 5 reintentos agotados) se reportan al errorReporter.
        if (!retryable) {
            errorReporter.logException(
                LoggerStartupException("Evento ${row.eventType} no-reintentable (DEAD): $reason"),
            )
        } else if (row.retryCount == 5L) {
            errorReporter.logException(
                LoggerStartupException("Evento ${row.eventType} agotó 5 reintentos: $reason"),
            )
        }
    }

    // Maps an event type string to its route; any type not listed falls through to
    // /api/v1/events/sales.
    private fun String.endpointFor(): String = when (this) {
        "CATEGORY_UPSERTED", "PRODUCT_UPSERTED", "PRODUCT_DELETED",
        "CUSTOM_UNIT_UPSERTED", "CUSTOM_BASE_UNIT_UPSERTED" -> "/api/v1/events/catalog"
        "ACTIVE_LOT_SET", "LOT_UPSERTED", "LOT_CONSUMED" -> "/api/v1/events/inventory-lots"
        "RETURN_PROCESSED",
        "STOCK_POLICY_SET", "STOCK_ALERT_CONFIGURED", "WASTE_REGISTERED", "STOCK_ADJUSTED",
        "INTERNAL_USE_CREATED", "INVENTORY_MOVEMENT_CREATED" -> "/api/v1/events/inventory"
        "CASH_REGISTER_CLOSED" -> "/api/v1/events/cash-closes"
        "SALE_RETURN_REGISTERED" -> "/api/v1/events/sale-returns"
        "SUPPLIER_SAVED", "PURCHASE_UPDATED", "RECEPTION_REGISTERED", "PURCHASE_CANCELLED",
        "PURCHASE_CREATED" -> "/api/v1/events/purchasing"
        "PROMOTION_UPSERTED", "PROMOTION_USAGE_INCREMENTED" -> "/api/v1/events/promotions"
        "CAJA_SHIFT_OPENED" -> "/api/v1/events/caja-shifts"
        "CUSTOMER_UPSERTED" -> "/api/v1/events/customers"
        else -> "/api/v1/events/sales"
    }

    /**
     * Parsea el campo `code` de un [ErrorResponse]; null si el body no se puede decodificar.
     */
    private fun parseErrorCode(body: String): String? =
        runCatching { json.decodeFromString<ErrorResponse>(body).code }.getOrNull()

    // stop tells sendPendingEvents to skip all later routes; accepted counts rows marked sent by
    // this batch.
    private data class BatchOutcome(val stop: Boolean, val accepted: Int)

    // endregion

    // region status

    private suspend fun refreshStatus() {
        val sessionId = sessionIdProvider()
        val pending = api.countPending()
        // Without a session the dead count is reported as 0, while countPending is queried with no
        // session argument.
        val dead = if (sessionId != null) api.countDead(sessionId) else 0L
        _state.update { it.copy(pendingCount = pending, deadCount = dead) }
    }

    // endregion

    private fun nextRetryTime(retryCount: Long): String {
        // The delay is measured from this moment, not from the pass's now string.
        val delayMs = backoffMillis(retryCount)
        val nowMs = Clock.System.now().toEpochMilliseconds()
        return Instant.fromEpochMilliseconds(nowMs + delayMs).toString()
    }

    // backoffMillis doubles per retry from 1000 ms: retryCount 0 gives 1000 ms, 3 gives 8000 ms,
    // and 9 gives 512 000 ms, capped to 300 000 ms; the shift is limited to 20 so large counts
    // stay within range before the cap.
    companion object {
        /** Backoff exponencial: 1s, 2s, 4s, 8s, … con tope de 5 min. */
        private fun backoffMillis(retryCount: Long): Long =
            minOf(1000L * (1L shl minOf(retryCount.toInt(), 20)), 300_000L)
    }
}
