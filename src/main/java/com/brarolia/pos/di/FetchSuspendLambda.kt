/*
 * Suspend callable that delegates to LicenseRefresher.refresh and returns its LicenseStatus, which
 * may be null.
 */
package com.brarolia.pos.di

import com.brarolia.pos.core.license.LicenseRefresher
import com.brarolia.pos.core.license.LicenseStatus

class FetchSuspendLambda(private val source: LicenseRefresher) {
    suspend operator fun invoke(): LicenseStatus? {
        return source.refresh()
    }
}
