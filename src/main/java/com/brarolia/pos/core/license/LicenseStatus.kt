/*
 * Possible outcomes of a licence refresh; of these, only Rejected carries data, a reason text.
 */
package com.brarolia.pos.core.license

/** The outcome of [LicenseRefresher.refresh]. */
sealed interface LicenseStatus {
    data object Updated : LicenseStatus
    data object Unchanged : LicenseStatus
    data object Revoked : LicenseStatus
    data object Offline : LicenseStatus
    data object NeedsLogin : LicenseStatus
    data class Rejected(val reason: String) : LicenseStatus
}
