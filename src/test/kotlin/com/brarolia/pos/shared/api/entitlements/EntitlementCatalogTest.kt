/*
 * Checks the features and limits EntitlementCatalog gives each plan, and how Plan.fromStored reads
 * a stored plan name.
 */
package com.brarolia.pos.shared.api.entitlements

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class EntitlementCatalogTest {
    @Test
    fun `each plan grants its features and limits`() {
        val free = EntitlementCatalog.entitlements(Plan.GRATUITO)
        assertTrue(free.features.isEmpty())
        assertEquals(100, free.limits.maxProducts)
        assertEquals(1, free.limits.maxUsers)
        for (plan in listOf(Plan.SOLO, Plan.NEGOCIO)) {
            // Both paid plans grant every Feature entry.
            assertEquals(Feature.entries.toSet(), EntitlementCatalog.entitlements(plan).features)
        }
        // No licence, or an unknown plan name, is the free plan.
        assertEquals(Plan.GRATUITO, Plan.fromStored(null))
        assertEquals(Plan.GRATUITO, Plan.fromStored("PREMIUM"))
        // The lower-case name is still read as SOLO.
        assertEquals(Plan.SOLO, Plan.fromStored("solo"))
    }
}
