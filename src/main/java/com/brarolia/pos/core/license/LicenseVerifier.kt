package com.brarolia.pos.core.license

import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.LicenseClaims
import com.brarolia.pos.shared.api.entitlements.Plan
import kotlinx.serialization.json.Json

/**
 * Verifies an offline license (RS256 JWT) against the pinned [publicKey].
 */
class LicenseVerifier(
    private val publicKey: String = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv3BvEe/2lCVUy+jACKDd6uS2GTLntfRCR+7Thxfk2ETwUlexmwByC7MzFybgeKrHL0TfDv7pyMFZKcftk01X2yuYFmK7boIazly4Zo50pcbgM2jFwHcDTAcZi4NscE280zdryJU+H9Lw7HXrcEioLHL/rOV2aZfBMYQfeMaytfP9tdI8lBLCgZMBAtDekZyrkSVMRPc8TmaV/Nimgaq1JlH3GWXRqMVVvIxXvCjgbhms+lGxmQDYzLUw5u7Yd8rdAHyhodbwW7alzRsA3srLiG1fSsEuEADxEayLeFgi5piw5Af+yzLezFaRtu5oYqm7gssuJl8//H3N9nFB1MRQkQIDAQAB",
    private val graceSeconds: Long = 7L * 24 * 60 * 60,
) {
    // Lenient: tokens may carry claims this client doesn't model; unknown keys must not fail verify.
    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the verified license, or null if the signature/tenant/device/expiry/shape is invalid. */
    fun verify(token: String, tenantId: String, deviceId: String, nowEpochSeconds: Long): VerifiedLicense? =
        (verifyDetailed(token, tenantId, deviceId, nowEpochSeconds) as? LicenseVerdict.Valid)?.license

    /**
     * Like [verify] but reports *why* a token is rejected.
     */
    fun verifyDetailed(token: String, tenantId: String, deviceId: String, nowEpochSeconds: Long): LicenseVerdict {
        // The signature is checked before any claim is parsed, so payload JSON is decoded only
        // from a token that verified. Checks run in order and the first failure decides the
        // reported error.
        val payload = verifySignedPayload(token, publicKey)
            ?: return LicenseVerdict.Invalid(LicenseError.BAD_SIGNATURE)
        // Any decode failure, such as a missing required field or a wrong type, is reported as
        // MALFORMED rather than thrown.
        val claims = runCatching { json.decodeFromString<LicenseClaims>(payload) }
            .getOrElse { return LicenseVerdict.Invalid(LicenseError.MALFORMED) }
        if (claims.tenantId != tenantId) return LicenseVerdict.Invalid(LicenseError.WRONG_TENANT)
        // A token without deviceId is tenant-scoped and is accepted on any device.
        claims.deviceId?.let { if (it != deviceId) return LicenseVerdict.Invalid(LicenseError.WRONG_DEVICE) }
        // Reject tokens issued more than a day in the future.
        claims.iat?.let { if (it > nowEpochSeconds + 86_400) return LicenseVerdict.Invalid(LicenseError.FUTURE_ISSUED) }
        // The grace extends past exp. With exp = 1000 and the default 604800 s, rejection starts
        // only at now = 605801. A token with no exp never expires.
        claims.exp?.let { if (nowEpochSeconds > it + graceSeconds) return LicenseVerdict.Invalid(LicenseError.EXPIRED) }
        val plan = Plan.fromStored(claims.plan)
        // Unknown names are dropped so a token newer than this client can't break verify.
        val grants = claims.grants.mapNotNull { name -> runCatching { Feature.valueOf(name) }.getOrNull() }.toSet()
        // Revokes are filtered the same way, so an unknown revoke name removes nothing.
        val revokes = claims.revokes.mapNotNull { name -> runCatching { Feature.valueOf(name) }.getOrNull() }.toSet()
        return LicenseVerdict.Valid(
            VerifiedLicense(
                tenantId = claims.tenantId,
                plan = plan,
                grants = grants,
                revokes = revokes,
                expiresAtEpochSeconds = claims.exp,
                issuedAtEpochSeconds = claims.iat,
            ),
        )
    }

    /**
     * The token's issue time (`iat`) for a tenant + device, without the expiry/grace checks.
     * Returns null when the token doesn't verify as signature + this tenant + this device,
     * has no `iat`, or expires at or before its issue time.
     */
    fun issuedAt(token: String, tenantId: String, deviceId: String): Long? {
        val payload = verifySignedPayload(token, publicKey) ?: return null
        // Same tenant and device rules as verifyDetailed. The future-issue, expiry and grace
        // checks are not applied here.
        val claims = runCatching { json.decodeFromString<LicenseClaims>(payload) }.getOrElse { return null }
        if (claims.tenantId != tenantId) return null
        claims.deviceId?.let { if (it != deviceId) return null }
        val iat = claims.iat ?: return null
        // A missing exp passes. Only an exp at or before iat is rejected.
        claims.exp?.let { if (it <= iat) return null }
        return iat
    }

    companion object
}
