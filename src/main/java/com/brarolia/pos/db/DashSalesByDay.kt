/*
 * Holds one day string with its count and its total.
 */
package com.brarolia.pos.db

data class DashSalesByDay(
    val day: String,
    val cnt: Long,
    val total: Long,
)
