package com.brarolia.pos.shared.api.ticket

/**
 * Monospaced text rows of a ticket for a paper [width] in characters (32 on 58 mm, 48 on 80 mm),
 * shared by the ESC/POS printer and the on-screen preview.
 */
object TicketTextLayout {
    private const val PRODUCT = "Producto"
    private const val AMOUNT = "Importe"

    fun productsHeader(width: Int): String = PRODUCT.padEnd(width - AMOUNT.length) + AMOUNT

    /**
     * The product name wrapped on word boundaries to the columns left of the amount; the amount is
     * right-aligned on the first row, the rest of the name continues below it.
     */
    fun nameWithAmount(name: String, amount: String, width: Int): List<String> {
        val nameWidth = (width - amount.length - 1).coerceAtLeast(1)
        val rows = mutableListOf<String>()
        var row = ""
        for (word in name.trim().split(Regex("\\s+")).flatMap { it.chunked(nameWidth) }) {
            row = when {
                row.isEmpty() -> word
                row.length + 1 + word.length <= nameWidth -> "$row $word"
                else -> { rows += row; word }
            }
        }
        rows += row
        rows[0] = rows[0].padEnd(width - amount.length) + amount
        return rows
    }

    /** "  3 CAJA (36 PIEZA)": the base-unit quantity only when given and the unit differs. */
    fun quantityLine(quantity: String, unit: String, quantityInBase: String?, baseUnit: String?): String =
        if (quantityInBase != null && baseUnit != null && baseUnit != unit) "  $quantity $unit ($quantityInBase $baseUnit)"
        else "  $quantity $unit"
}
