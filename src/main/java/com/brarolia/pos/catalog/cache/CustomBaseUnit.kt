package com.brarolia.pos.catalog.cache

/** A custom base unit as listed from the local cache. */
data class CustomBaseUnit(val id: String, val name: String)

/** The name the settings code gives a cached custom base unit. */
typealias CustomBaseUnitInfo = CustomBaseUnit
