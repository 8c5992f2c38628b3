/*
 * Uses 30 days and 7 lead-time days unless the caller overrides them.
 */
package com.brarolia.pos.reports

data class ReorderParams(
    val days: Int = 30,
    val leadTimeDays: Int = 7,
)
