package com.brarolia.pos.reports

/** Una fila de un comparativo. */
data class ComparisonRow(
    val concept: String,
    val valueACents: Long,
    val valueBCents: Long,
) {
    val differenceCents: Long get() = valueBCents - valueACents

    /** Cambio en % respecto a valueACents. */
    val changePercent: Double
        get() = when {
            // Example: A=200 and B=250 give a difference of 50 and a change of 25.0.
            valueACents > 0L -> differenceCents.toDouble() / valueACents * 100.0
            // A zero or negative base with a positive B reports 100 instead of dividing.
            valueBCents > 0L -> 100.0
            else -> 0.0
        }
}
