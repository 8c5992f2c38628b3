/*
 * Pulls the current tenant's license token from the server, verifies it against the tenant and
 * device ids, and stores it so LicenseProvider can pick it up. In refresh, fetchLicense handles
 * the HTTP call and one login retry, and then the verdict decides whether the token is stored and
 * which LicenseStatus is returned. Network, parse and database failures become statuses or nulls
 * instead of being thrown.
 */
package com.brarolia.pos.core.license

import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.LicenseResponse
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.datetime.Clock

/**
 * The value of clockMillis is passed as nowEpochSeconds to verification, and the default supplies
 * epoch seconds. deviceId is evaluated on every use and reads the installation id from the
 * database by default.
 */
class LicenseRefresher(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val licenseApi: LicenseVerifier,
    private val entitlements: LicenseProvider,
    private val promptLogin: suspend () -> Boolean,
    private val onCloudSyncEnabled: () -> Unit,
    private val clockMillis: () -> Long = ::nowEpochSeconds,
    private val deviceId: () -> String = { loadDeviceId(database) },
    private val onExpiresAt: (Long) -> Unit = {},
) {
    // Makes no request when no license row is stored, and returns null instead of a status.
    suspend fun refreshIfLicensed(): LicenseStatus? {
        return if (hasLicense()) refresh() else null
    }

    suspend fun refresh(): LicenseStatus {
        // A missing tenant row and a failing query both give NeedsLogin before any request is
        // made.
        val tenantId = runCatching { database.tenantQueries.selectCurrent().executeAsOneOrNull()?.id }.getOrNull()
            ?: return LicenseStatus.NeedsLogin
        val response = when (val fetched = fetchLicense()) {
            is LicenseFetchResult.Ok -> fetched.body
            LicenseFetchResult.NeedsLogin -> return LicenseStatus.NeedsLogin
            LicenseFetchResult.Offline -> return LicenseStatus.Offline
        }
        // The issuedAt callback runs before verification and is skipped for revoked tokens and for
        // the GRATUITO plan.
        if (!response.revoked && Plan.fromStored(response.plan) != Plan.GRATUITO) {
            val expiry = licenseApi.issuedAt(response.license, tenantId, deviceId())
            if (expiry != null) onExpiresAt(expiry)
        }
        return when (
            val verdict = licenseApi.verifyDetailed(
                token = response.license,
                tenantId = tenantId,
                deviceId = deviceId(),
                nowEpochSeconds = clockMillis(),
            )
        ) {
            is LicenseVerdict.Valid -> {
                val verified = verdict.license
                // These are read before the upsert and entitlements.refresh, so the later checks
                // compare against the old state. onCloudSyncEnabled fires only when cloud sync
                // goes from off to on.
                val previousPlan = entitlements.observePlan().value
                val hadCloudSync = entitlements.hasFeature(Feature.CLOUD_SYNC)
                database.entitlementLicenseQueries.upsert(
                    tenant_id = tenantId,
                    token = response.license,
                    plan = verified.plan.name,
                    features = LicenseFeatures.serialize(LicenseFeatures.featuresOf(verified)),
                    expires_at = verified.expiresAtEpochSeconds?.times(1000),
                    updated_at = Clock.System.now().toEpochMilliseconds(),
                )
                entitlements.refresh()
                if (!hadCloudSync && entitlements.hasFeature(Feature.CLOUD_SYNC)) onCloudSyncEnabled()
                when {
                    // A revoked token that still verifies is stored anyway, and Revoked takes
                    // precedence over Updated.
                    response.revoked -> LicenseStatus.Revoked
                    entitlements.observePlan().value != previousPlan -> LicenseStatus.Updated
                    else -> LicenseStatus.Unchanged
                }
            }
            is LicenseVerdict.Invalid -> LicenseStatus.Rejected(LicenseErrorMessages.describeError(verdict.reason))
        }
    }

    private suspend fun fetchLicense(): LicenseFetchResult {
        suspend fun attempt() = httpClient.get("$baseUrl/api/v1/tenant/license")

        // Any thrown exception, such as having no connection, is reported as Offline.
        val first = runCatching { attempt() }.getOrElse { return LicenseFetchResult.Offline }
        val response = when {
            first.status.isSuccess() -> first
            // On a 401 the user is asked to log in, and the request is retried once. A second 401
            // gives NeedsLogin, and any other failure gives Offline.
            first.status == HttpStatusCode.Unauthorized -> {
                if (!promptLogin()) return LicenseFetchResult.NeedsLogin
                val retried = runCatching { attempt() }.getOrElse { return LicenseFetchResult.Offline }
                if (!retried.status.isSuccess()) {
                    return if (retried.status == HttpStatusCode.Unauthorized) LicenseFetchResult.NeedsLogin else LicenseFetchResult.Offline
                }
                retried
            }
            else -> return LicenseFetchResult.Offline
        }
        // A body that fails to deserialize is treated like an unreachable server.
        return runCatching { response.body<LicenseResponse>() }
            .map { LicenseFetchResult.Ok(it) }
            .getOrElse { LicenseFetchResult.Offline }
    }

    // A database error counts as having no license.
    private fun hasLicense(): Boolean =
        runCatching { database.entitlementLicenseQueries.selectCurrent().executeAsOneOrNull() != null }
            .getOrDefault(false)

    // Returns the stored expiry in epoch milliseconds, or null when it is absent or cannot be
    // read.
    fun expiresAt(): Long? =
        runCatching { database.entitlementLicenseQueries.selectCurrent().executeAsOneOrNull()?.expires_at }
            .getOrNull()

    private sealed interface LicenseFetchResult {
        data class Ok(val body: LicenseResponse) : LicenseFetchResult
        data object NeedsLogin : LicenseFetchResult
        data object Offline : LicenseFetchResult
    }

    companion object {
        private fun nowEpochSeconds(): Long = Clock.System.now().epochSeconds
        private fun loadDeviceId(database: EnaroDb): String = DeviceInstallationId(database).installationId()
    }
}
