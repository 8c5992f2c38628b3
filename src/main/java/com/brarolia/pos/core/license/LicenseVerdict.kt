package com.brarolia.pos.core.license

/** Why a licence token is refused; [LicenseErrorMessages] gives each its text. */
enum class LicenseError { EXPIRED, WRONG_DEVICE, WRONG_TENANT, FUTURE_ISSUED, BAD_SIGNATURE, MALFORMED }

/** The outcome of [LicenseVerifier.verifyDetailed]. */
sealed interface LicenseVerdict {
    data class Valid(val license: VerifiedLicense) : LicenseVerdict
    data class Invalid(val reason: LicenseError) : LicenseVerdict
}
