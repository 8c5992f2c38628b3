/*
 * Checks that ticket rows are laid out to the character width of 58 mm and 80 mm paper.
 */
package com.brarolia.pos.shared.api.ticket

import com.brarolia.pos.shared.api.dto.PaperWidth
import kotlin.test.Test
import kotlin.test.assertEquals

class TicketTextLayoutTest {
    @Test
    fun `rows fit 58 and 80 mm paper`() {
        assertEquals("Producto                 Importe", TicketTextLayout.productsHeader(PaperWidth.MM_58.chars))
        // At 32 characters the name wraps at a word boundary. The first row holds 22 characters of
        // name, 4 spaces of padding and the 6-character amount.
        assertEquals(
            listOf("Refresco de cola sabor    \$18.00", "original 600ml"),
            TicketTextLayout.nameWithAmount("Refresco de cola sabor original 600ml", "\$18.00", PaperWidth.MM_58.chars),
        )
        // At 48 characters the whole 37-character name fits on one row beside the amount.
        assertEquals(
            listOf("Refresco de cola sabor original 600ml     \$18.00"),
            TicketTextLayout.nameWithAmount("Refresco de cola sabor original 600ml", "\$18.00", PaperWidth.MM_80.chars),
        )
        assertEquals("  2 PAQUETE (48 PIEZA)", TicketTextLayout.quantityLine("2", "PAQUETE", "48", "PIEZA"))
        // When the base quantity and unit match the sold ones, no part in parentheses is added.
        assertEquals("  2 PIEZA", TicketTextLayout.quantityLine("2", "PIEZA", "2", "PIEZA"))
    }
}
