/*
 * Records and reports the end-of-day seal for a terminal session. submitSeal checks the CLOUD_SYNC
 * entitlement, then either writes a local UNVERIFIED row or runs the backup sweep, posts the
 * manifest and turns the server ack into a stored status and a DaySealResult. Every path ends in
 * saveSeal, which upserts one row through db.daySealQueries and stamps it with timestampProvider.
 * fetchSeal reads that row's status back for a day and tenant.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.DaySealAckDto
import com.brarolia.pos.shared.api.entitlements.Feature
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Despacha el **sello del día**.
 *
 * - Con `CLOUD_SYNC`: dos pasadas best-effort de [backupAction] → manifiesto
 *   → `POST /api/v1/day-seals` → ack. Si la petición falla se registra
 *   `UNVERIFIED` y se devuelve [DaySealResult.NotVerified].
 * - Sin `CLOUD_SYNC`: `UNVERIFIED` local, cero HTTP.
 *
 * @param backupAction barrido best-effort que se ejecuta antes del manifiesto.
 * @param timestampProvider marca de tiempo del registro; por defecto `Clock.System.now()`.
 */
internal class DaySealSyncer(
    private val db: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val entitlements: LicenseProvider,
    private val manifestProvider: DayManifestBuilder,
    private val backupAction: suspend () -> Unit,
    private val timestampProvider: () -> String = { Clock.System.now().toString() },
) : DaySealApi {

    // Used only to encode the ack for the ack_json column; encodeDefaults keeps default-valued
    // fields in that stored text, while ignoreUnknownKeys applies to decoding only. The request
    // body is serialized by the HTTP client, not by this instance.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun submitSeal(
        day: String,
        tenantId: String,
        storeId: String,
        terminalId: String,
        sessionId: String,
    ): DaySealResult {
        // Without the feature no backup or manifest work runs, and the row is written with zero
        // counts and no ack.
        if (!entitlements.hasFeature(Feature.CLOUD_SYNC)) {
            saveSeal(day, tenantId, storeId, terminalId, sessionId, BackupStatus.UNVERIFIED)
            return DaySealResult.NotVerified(
                "Este plan guarda todo en el equipo: no hay respaldo en la nube que verificar.",
            )
        }
        runCatching { backupAction() } // best-effort: los errores se ignoran
        // Failures in either pass are swallowed, so the manifest is built even when both sweeps
        // throw.
        runCatching { backupAction() }
        val manifest = manifestProvider.buildManifest(day, tenantId, storeId, terminalId, sessionId)
        val attempt = runCatching {
            httpClient.post("$baseUrl/api/v1/day-seals") {
                contentType(ContentType.Application.Json)
                setBody(manifest)
            }.body<DaySealAckDto>()
        }
        // onSuccess and onFailure are inline, so the returns inside their lambdas leave submitSeal
        // directly.
        attempt.onSuccess { ack ->
            val status = if (ack.sealed) BackupStatus.SEALED else BackupStatus.INCOMPLETE
            // The present count is derived from the ack: expectedCount 40 with missingCount 3
            // stores 37 present documents.
            saveSeal(
                day, tenantId, storeId, terminalId, sessionId,
                status, ack,
                expectedCount = ack.expectedCount,
                verifiedCount = ack.expectedCount - ack.missingCount,
            )
            return if (ack.sealed) DaySealResult.Sealed(ack) else DaySealResult.Incomplete(ack)
        }.onFailure { error ->
            DelegatingLogger.logMessage("Sello del día $day no verificado (best-effort): ${error.message}")
            // Any exception from the post or from reading the body as DaySealAckDto lands here,
            // and the row keeps zero counts and no ack.
            saveSeal(day, tenantId, storeId, terminalId, sessionId, BackupStatus.UNVERIFIED)
            return DaySealResult.NotVerified(
                "No se pudo verificar el respaldo (sin conexión). Se reintenta al abrir el corte.",
            )
        }
        return DaySealResult.NotVerified("Sin respuesta del respaldo.") // inalcanzable
    }

    // Yields null both when no row exists for the day and tenant and when the query or the status
    // conversion throws, so callers cannot tell those cases apart.
    override fun fetchSeal(day: String, tenantId: String): BackupStatus? = runCatching {
        db.daySealQueries.selectByDay(day, tenantId).executeAsOneOrNull()?.status
            ?.let { BackupStatus.fromStatus(it) }
    }.getOrNull()

    private fun saveSeal(
        day: String,
        tenantId: String,
        storeId: String,
        terminalId: String,
        sessionId: String,
        status: BackupStatus,
        ack: DaySealAckDto? = null,
        expectedCount: Int = 0,
        verifiedCount: Int = 0,
    ) {
        // Read once per save, so updated_at marks when the row was written, after any HTTP call
        // has finished.
        val now = timestampProvider()
        db.daySealQueries.upsert(
            business_date = day,
            register_id = storeId,
            branch_id = tenantId,
            tenant_id = terminalId,
            close_id = sessionId,
            status = status.name,
            sealed_at = ack?.sealedAt,
            verified_at = ack?.verifiedAt,
            documents_expected = expectedCount.toLong(),
            documents_present = verifiedCount.toLong(),
            ack_json = ack?.let { json.encodeToString(DaySealAckDto.serializer(), it) },
            updated_at = now,
        )
    }

    companion object
}
