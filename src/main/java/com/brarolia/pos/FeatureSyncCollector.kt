/*
 * Each emitted Plan triggers a license check, and the sync manager is started only when CLOUD_SYNC
 * is present; the plan value itself is never read.
 */
package com.brarolia.pos

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan
import kotlinx.coroutines.flow.FlowCollector

internal class FeatureSyncCollector(
    private val featureGate: LicenseProvider,
    private val syncController: SyncManager,
) : FlowCollector<Plan> {
    override suspend fun emit(value: Plan) {
        if (featureGate.hasFeature(Feature.CLOUD_SYNC)) syncController.start()
    }
}
