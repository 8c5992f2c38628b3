/*
 * Holds gross profit in cents, a margin percentage and a locked flag.
 */
package com.brarolia.pos.dashboard

data class ProfitEstimate(val grossProfitCents: Long, val marginPct: Double, val locked: Boolean)
