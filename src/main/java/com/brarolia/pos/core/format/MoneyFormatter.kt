package com.brarolia.pos.core.format

import kotlin.math.abs
import kotlin.math.roundToLong

/** Money, quantity and percentage text; the callers name it MoneyFormatter. */
object MoneyFormatter {
    fun formatDecimal(value: Double, decimals: Int = 2): String {
        // Computes 10^decimals as a Long: 2 decimals gives 100, and 0 decimals gives 1.
        val multiplier = (0 until decimals).fold(1L) { acc, _ -> acc * 10L }
        val scaled = (value * multiplier).roundToLong()
        // The sign comes from the rounded value, so -0.001 at 2 decimals prints "0.00", not "-0.00".
        val sign = if (scaled < 0) "-" else ""
        val abs = abs(scaled)
        val whole = abs / multiplier
        if (decimals == 0) return "$sign$whole"
        // Restores leading zeros in the fraction: 3.07 scales to 307, frac 7 prints as "07".
        val frac = (abs % multiplier).toString().padStart(decimals, '0')
        return "$sign$whole.$frac"
    }

    fun formatTwoDecimals(value: Double): String = formatDecimal(value, 2)

    /** Drops trailing zeros: 12.000 → "12", 12.500 → "12.5". */
    fun formatCompact(value: Double): String {
        if (value == value.toLong().toDouble()) return value.toLong().toString()
        val formatted = formatDecimal(value, 3)
        // A value like 2.0004 rounds to "2.000"; trimming zeros and then the dot gives "2".
        return formatted.trimEnd('0').trimEnd('.')
    }

    fun formatCents(cents: Long): String {
        val sign = if (cents < 0) "-" else ""
        val abs = abs(cents)
        val whole = abs / 100L
        val frac = (abs % 100L).toString().padStart(2, '0')
        // Groups thousands by reversing, chunking by 3 and reversing back: 1234567 becomes
        // "1,234,567".
        val wholeStr = whole.toString().reversed().chunked(3).joinToString(",").reversed()
        // The minus goes before the dollar sign: -150 cents prints "-$1.50".
        return "$sign$$wholeStr.$frac"
    }

    /** Converts an amount to cents, rounding to nearest integer. */
    fun toCents(amount: Double): Long = (amount * 100.0).roundToLong()

    /** Divides totalCents by amount, rounded; returns totalCents unchanged when amount is not positive. */
    fun divideAmount(totalCents: Long, amount: Double): Long =
        if (amount > 0.0) (totalCents / amount).roundToLong() else totalCents

    /**
     * Difference between current and previous as a percentage of current.
     * Returns null unless both values are positive.
     */
    fun percentChange(current: Long, previous: Long): Double? {
        if (previous <= 0L || current <= 0L) return null
        // Divides by current, not previous: 150 against 100 gives 33.3, not 50.
        return ((current - previous).toDouble() / current.toDouble()) * 100.0
    }

    /**
     * Reverses a margin percentage to find the gross amount that yields it.
     * Formula: grossSales = costCents / (1 - marginPercent / 100)
     *
     * Returns null when costCents is not positive or marginPercent is 100 or more.
     */
    fun grossFromMarginPercent(costCents: Long, marginPercent: Double): Long? {
        if (costCents <= 0L || marginPercent >= 100.0) return null
        // Example: a cost of 7000 cents at a 30% margin gives 7000 / 0.7 = 10000.
        return (costCents.toDouble() / (1.0 - marginPercent / 100.0)).roundToLong()
    }

    /** Formats cents as a whole or decimal string without currency symbol, dropping trailing zeros. */
    fun formatCentsTrimmed(cents: Long): String {
        val sign = if (cents < 0) "-" else ""
        val abs = abs(cents)
        val whole = abs / 100L
        val frac = (abs % 100L).toInt()
        if (frac == 0) return "$sign$whole"
        // Drops a single trailing zero: 1250 cents prints "12.5", while 1205 prints "12.05".
        if (frac % 10 == 0) return "$sign$whole.${frac / 10}"
        return "$sign$whole.${frac.toString().padStart(2, '0')}"
    }

    /** Formats a Double percentage to one decimal place: 15.3678 → "15.4%" */
    fun formatPercent(value: Double): String {
        // Rounds to tenths first, so -0.04 prints "0.0%" with no minus sign.
        val scaled10 = (value * 10.0).roundToLong()
        val sign = if (scaled10 < 0) "-" else ""
        val abs = abs(scaled10)
        return "$sign${abs / 10L}.${abs % 10L}%"
    }
}
