/*
 * Holds one day string and the count recorded for it.
 */
package com.brarolia.pos.db

data class DashMovementsByDay(
    val day: String,
    val cnt: Long,
)
