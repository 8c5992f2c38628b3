/*
 * Holds the listed reorder rows with their count, summed cost and below-minimum count.
 */
package com.brarolia.pos.reports

data class ReorderResult(
    val rows: List<ReorderRow>,
    val toReorderCount: Int,
    val estimatedCostCents: Long,
    val belowMinimumCount: Int,
)
