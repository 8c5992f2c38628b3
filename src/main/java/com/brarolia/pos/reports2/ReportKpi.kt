/*
 * Holds one KPI's label and value, an optional delta, and display flags.
 */
package com.brarolia.pos.reports2

data class ReportKpi(
    val label: String,
    val value: String,
    val delta: String? = null,
    val deltaPositive: Boolean = true,
    val accent: Boolean = false
)
