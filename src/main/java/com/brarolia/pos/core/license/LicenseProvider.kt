package com.brarolia.pos.core.license

import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.EntitlementCatalog
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * The plan, features and limits in force. The stored token is the source of truth: [refresh]
 * verifies it again, and without a valid one the plan is [Plan.GRATUITO].
 */
class LicenseProvider(
    private val database: EnaroDb,
    private val verifier: LicenseVerifier = LicenseVerifier(),
    private val deviceId: () -> String = { DeviceInstallationId(database).installationId() },
    private val nowEpochSeconds: () -> Long = { Clock.System.now().epochSeconds },
) {
    private val plan = MutableStateFlow(Plan.GRATUITO)
    @Volatile private var features: Set<Feature> = EntitlementCatalog.entitlements(Plan.GRATUITO).features
    @Volatile private var lapsed = false

    init {
        refresh()
    }

    fun observePlan(): StateFlow<Plan> = plan.asStateFlow()

    /** Re-reads and re-verifies the stored licence; a failed read counts as no licence. */
    fun refresh() {
        val row = runCatching { database.entitlementLicenseQueries.selectCurrent().executeAsOneOrNull() }.getOrNull()
        val license = row?.let {
            runCatching {
                val tenantId = database.tenantQueries.selectCurrent().executeAsOneOrNull()?.id ?: return@runCatching null
                verifier.verify(it.token, tenantId, deviceId(), nowEpochSeconds())
            }.getOrNull()
        }
        features = license?.let(LicenseFeatures::featuresOf) ?: EntitlementCatalog.entitlements(Plan.GRATUITO).features
        lapsed = row != null && license == null
        plan.value = license?.plan ?: Plan.GRATUITO
    }

    fun hasFeature(feature: Feature): Boolean = feature in features

    fun getLimits(): EntitlementCatalog.Limits = EntitlementCatalog.entitlements(plan.value).limits

    /** False while a stored licence fails verification (expired past its grace, other device...); the free plan never lapses. */
    fun isActive(): Boolean = !lapsed
}
