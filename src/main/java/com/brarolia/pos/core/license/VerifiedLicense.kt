package com.brarolia.pos.core.license

import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.api.entitlements.Plan

/**
 * Verified license grant.
 *  - [plan]: the plan the license was issued for.
 *  - [grants]: per-customer add-ons, layered on top of the plan.
 *  - [revokes]: per-customer removals.
 */
data class VerifiedLicense(
    val tenantId: String,
    val plan: Plan,
    val grants: Set<Feature>,
    val revokes: Set<Feature>,
    val expiresAtEpochSeconds: Long?,
    val issuedAtEpochSeconds: Long?,
)
