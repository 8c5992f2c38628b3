package com.brarolia.pos.reports

/**
 * Totals for one range, where netSalesCents is grossSalesCents minus refundsCents.
 */
data class OperationsSummary(
    val grossSalesCents: Long,
    val refundsCents: Long,
    val netSalesCents: Long,
    /** Sales with no returns in the range. */
    val cleanSalesCount: Long,
    /** Sales with at least one return. */
    val salesWithReturnCount: Long,
    val returnsCount: Long,
    val voidedCount: Long,
    val wasteCount: Long,
    val wasteUnitsBase: Double,
    /** Merma cost in cents, or null when no cost data is available. */
    val wasteCostCents: Long?,
) {
    companion object {
        /**
         * All counts are zero, and the null cost means no cost data rather than a zero cost.
         */
        val EMPTY = OperationsSummary(
            grossSalesCents = 0L,
            refundsCents = 0L,
            netSalesCents = 0L,
            cleanSalesCount = 0L,
            salesWithReturnCount = 0L,
            returnsCount = 0L,
            voidedCount = 0L,
            wasteCount = 0L,
            wasteUnitsBase = 0.0,
            wasteCostCents = null,
        )
    }
}
