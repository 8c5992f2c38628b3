/*
 * Defines the closed set of chart shapes a report can carry. Each one pairs labels with values by
 * index under a shared title.
 */
package com.brarolia.pos.core.report

sealed interface Chart {
    val title: String

    data class Bars(
        override val title: String,
        val labels: List<String>,
        val values: List<Double>,
        val horizontal: Boolean = false,
        val moneyCents: Boolean = false,
    ) : Chart

    data class Line(
        override val title: String,
        val labels: List<String>,
        val values: List<Double>,
        val moneyCents: Boolean = false,
    ) : Chart

    data class Pie(
        override val title: String,
        val labels: List<String>,
        val values: List<Double>,
    ) : Chart

    /**
     * Also carries a precomputed cumulativePercent series beside values. No sizes are checked
     * here, so callers keep all three lists aligned.
     */
    data class Pareto(
        override val title: String,
        val labels: List<String>,
        val values: List<Double>,
        val cumulativePercent: List<Double>,
    ) : Chart
}
