/*
 * Holds totals for stock adjustments: counts, units moved in and out, products affected, outbound
 * cost and a mixed-cost flag.
 */
package com.brarolia.pos.reports

// ---- Resumen de ajustes -------------------------------------------------------

data class AdjustmentSummary(
    val adjustmentCount: Long,
    val manualEntryCount: Long?,
    val unitsIn: Double,
    val unitsOut: Double,
    val productsAffected: Long,
    val outCostCents: Long?,
    val costIsMixed: Boolean,
) {
    companion object {
        /**
         * Every count and unit total is zero, both nullable fields are null and cost is not mixed.
         */
        val EMPTY = AdjustmentSummary(0, null, 0.0, 0.0, 0, null, false)
    }
}
