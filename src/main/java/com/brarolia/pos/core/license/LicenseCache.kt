package com.brarolia.pos.core.license

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Plan

/**
 * Upgrade-prompt texts from the plan cached beside the stored licence token. The cache is never
 * used for gating ([LicenseProvider] verifies the token), only for what these prompts say.
 */
class LicenseCache(private val database: EnaroDb) {
    private fun cachedPlan(): Plan =
        Plan.fromStored(runCatching { database.entitlementLicenseQueries.selectCurrent().executeAsOneOrNull()?.plan }.getOrNull())

    private fun Plan.label(): String = "Plan " + name.lowercase().replaceFirstChar(Char::uppercase)

    /** "Plan Gratuito", "Plan Solo" or "Plan Negocio". */
    fun planName(): String = cachedPlan().label()

    /** The plan to move up to, or null when the cached plan is already the highest. */
    fun requestUpgrade(): String? = Plan.entries.getOrNull(cachedPlan().ordinal + 1)?.label()

    fun upgradeMessage(): String = "Estás en ${planName()}. Esta función se desbloquea con ${requestUpgrade() ?: "Plan Solo"}."
}
