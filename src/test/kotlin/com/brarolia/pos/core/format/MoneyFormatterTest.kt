/*
 * Pins the exact text MoneyFormatter's five functions produce for money, quantities, decimals and
 * percentages. Money arrives as integer cents; quantities and percentages arrive as doubles. Each
 * test pairs inputs with the expected string, covering zero, negative and rounding cases.
 */
package com.brarolia.pos.core.format

import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCentsTrimmed
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatPercent
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class MoneyFormatterTest {

    @Test
    fun `cents print as pesos with grouped thousands and the minus before the sign`() {
        assertEquals("$0.00", formatCents(0))
        assertEquals("$0.05", formatCents(5))
        // The minus goes before the dollar sign, so -150 cents reads -$1.50 rather than $-1.50.
        assertEquals("-$1.50", formatCents(-150))
        assertEquals("$1,000.00", formatCents(100_000))
        assertEquals("$1,234,567.89", formatCents(123_456_789))
    }

    @Test
    fun `trimmed cents drop the symbol and trailing zeros`() {
        assertEquals("0", formatCentsTrimmed(0))
        assertEquals("12", formatCentsTrimmed(1200))
        assertEquals("12.5", formatCentsTrimmed(1250))
        assertEquals("12.05", formatCentsTrimmed(1205))
        // -50 cents is -0.50, and the trailing zero is then dropped.
        assertEquals("-0.5", formatCentsTrimmed(-50))
    }

    @Test
    fun `quantities keep up to three decimals without trailing zeros or grouping`() {
        assertEquals("0", formatCompact(0.0))
        assertEquals("12", formatCompact(12.0))
        assertEquals("-1.5", formatCompact(-1.5))
        assertEquals("0.125", formatCompact(0.125))
        // Three decimals round 2.0004 to 2.000, and the zeros are then dropped.
        assertEquals("2", formatCompact(2.0004))
        assertEquals("1234.5", formatCompact(1234.5))
    }

    @Test
    fun `decimals round half up and take their sign from the rounded value`() {
        assertEquals("1.50", formatDecimal(1.5))
        assertEquals("3.07", formatDecimal(3.07, 2))
        // -0.001 rounds to 0.00 at two places, and since the sign follows the rounded value no
        // minus is printed.
        assertEquals("0.00", formatDecimal(-0.001, 2))
        // Half up: 2.5 at zero places gives 3, not the even 2.
        assertEquals("3", formatDecimal(2.5, 0))
        // Percentages keep one decimal, so 15.3678 rounds to 15.4 before the percent sign.
        assertEquals("15.4%", formatPercent(15.3678))
        assertEquals("0.0%", formatPercent(-0.04))
    }
}
