/*
 * Sets the logger's "plan" tag to the name of every emitted Plan.
 */
package com.brarolia.pos

import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.shared.api.entitlements.Plan
import kotlinx.coroutines.flow.FlowCollector

internal object PlanNameLogger : FlowCollector<Plan> {
    override suspend fun emit(value: Plan) {
        DelegatingLogger.setTag("plan", value.name)
    }
}
