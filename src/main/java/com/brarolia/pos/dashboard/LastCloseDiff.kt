/*
 * Carries a register's label, its close time as an ISO string, and a cash difference in cents.
 */
package com.brarolia.pos.dashboard

data class LastCloseDiff(val registerLabel: String, val closedAtIso: String, val diffCents: Long)
