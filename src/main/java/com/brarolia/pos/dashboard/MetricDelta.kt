package com.brarolia.pos.dashboard

/** A cash aggregate together with its change relative to a baseline. */
data class MetricDelta(
    val valueCents: Long,
    /** Percentage change relative to the baseline, or null. */
    val deltaPct: Double?,
    /** Human label for what [deltaPct] is relative to. */
    val baselineLabel: String,
)
