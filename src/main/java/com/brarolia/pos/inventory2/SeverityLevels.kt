/*
 * Maps available stock and an optional low threshold to CRITICAL, HIGH or MEDIUM, checked in that
 * order, or to null when none applies.
 */
package com.brarolia.pos.inventory2

object SeverityLevels {

    fun classify(available: Double, lowThreshold: Double?): String? {
        if (available < 0.0) return "CRITICAL"
        if (available == 0.0 && lowThreshold != null && lowThreshold > 0.0) return "HIGH"
        if (lowThreshold != null && lowThreshold > 0.0 && available > 0.0 && available <= lowThreshold) return "MEDIUM"
        return null
    }
}
