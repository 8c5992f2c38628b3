/*
 * Ranked ABC rows with per-class counts and class A's combined share.
 */
package com.brarolia.pos.reports

data class AbcResult(
    val rows: List<AbcRow>,
    val countA: Int,
    val countB: Int,
    val countC: Int,
    val classAContributionPct: Double,
)
