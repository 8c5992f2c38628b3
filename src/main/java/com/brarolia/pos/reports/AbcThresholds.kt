/*
 * Cumulative-percent cutoffs: below a is class A, and below b is class B.
 */
package com.brarolia.pos.reports

data class AbcThresholds(
    val a: Double = 80.0,
    val b: Double = 95.0,
)
