/*
 * Holds one day string and the total recorded for it.
 */
package com.brarolia.pos.db

data class DashPurchasesByDay(
    val day: String,
    val total: Long,
)
