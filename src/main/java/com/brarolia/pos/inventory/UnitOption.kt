package com.brarolia.pos.inventory

import com.brarolia.pos.core.format.MoneyFormatter

/** A stock quantity unit: a product's base unit (factor 1) or an alternative with a factor to base. */
data class UnitOption(val unit: String, val factorToBase: Double) {
    /** Key for a (unit, factorToBase) pair. */
    val key: String get() = "$unit::$factorToBase"

    /** Human-friendly description, expanded for non-base units (e.g. `Mesa (10 PIEZA)`). */
    fun describeFor(baseUnit: String): String =
        if (factorToBase == 1.0 && unit == baseUnit) unit
        else "$unit (${MoneyFormatter.formatCompact(factorToBase)} $baseUnit)"
}
