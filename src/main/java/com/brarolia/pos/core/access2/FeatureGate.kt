package com.brarolia.pos.core.access2

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.shared.api.entitlements.Plan
import org.koin.core.Koin

/** Plan gate for what no [com.brarolia.pos.shared.api.entitlements.Feature] names; [init] runs once Koin has started. */
object FeatureGate {
    @Volatile private var licenses: LicenseProvider? = null

    fun init(koin: Koin) {
        licenses = koin.get()
    }

    /** Report export belongs to the paid plans: locked on GRATUITO and before [init]. */
    val isExportEnabled: Boolean
        get() = licenses?.observePlan()?.value.let { it != null && it != Plan.GRATUITO }
}
