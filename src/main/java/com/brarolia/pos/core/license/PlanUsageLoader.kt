/*
 * Combines the license provider's current plan and product limit with the database's active
 * product count into one PlanUsage snapshot.
 */
package com.brarolia.pos.core.license

import com.brarolia.pos.db.EnaroDb

/** Reads current plan + active product count. */
class PlanUsageLoader(private val db: EnaroDb, private val licenses: LicenseProvider) {
    fun currentUsage(): PlanUsage {
        val plan = licenses.observePlan().value
        // A failing count query yields zero products instead of an exception.
        val count = runCatching { db.cachedProductQueries.countActive().executeAsOne().toInt() }.getOrDefault(0)
        return PlanUsage(plan, count, licenses.getLimits().maxProducts)
    }
}
