package com.brarolia.pos.core.license

import com.brarolia.pos.shared.api.entitlements.Plan

/** Current plan vs. product usage. */
data class PlanUsage(
    val plan: Plan,
    val productCount: Int,
    val maxProducts: Int,
)
