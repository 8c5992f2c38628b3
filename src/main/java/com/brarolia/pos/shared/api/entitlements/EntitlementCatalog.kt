package com.brarolia.pos.shared.api.entitlements

/** What each plan grants before per-customer grants and revokes. */
object EntitlementCatalog {
    data class Limits(val maxProducts: Int, val maxUsers: Int)

    data class Entitlements(val features: Set<Feature>, val limits: Limits)

    private val UNLIMITED = Limits(maxProducts = Int.MAX_VALUE, maxUsers = Int.MAX_VALUE)

    // The free plan: offline sales, a 100-product catalogue and one user.
    private val FREE = Entitlements(emptySet(), Limits(maxProducts = 100, maxUsers = 1))

    private val PAID = Entitlements(Feature.entries.toSet(), UNLIMITED)

    fun entitlements(plan: Plan): Entitlements = when (plan) {
        Plan.GRATUITO -> FREE
        Plan.SOLO, Plan.NEGOCIO -> PAID
    }
}
