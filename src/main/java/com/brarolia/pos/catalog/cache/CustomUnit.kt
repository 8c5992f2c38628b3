package com.brarolia.pos.catalog.cache

/** A custom unit convertible to its [baseUnit] by [factor]. */
data class CustomUnit(
    val id: String,
    val name: String,
    val baseUnit: String,
    val factor: Double,
)

/** The name the settings code gives a cached custom unit. */
typealias CustomUnitInfo = CustomUnit
