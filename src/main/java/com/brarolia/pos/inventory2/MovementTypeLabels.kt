/*
 * Turns inventory movement codes into Spanish display labels; for example, PURCHASE with a blank
 * source type and source id "42" gives "Compra 42". Unknown codes are returned unchanged, and null
 * gives a dash.
 */
package com.brarolia.pos.inventory2

object MovementTypeLabels {

    // Prefers the first non-blank source detail for purchase labels.
    @JvmStatic
    fun describe(movementType: String?, sourceType: String?, sourceId: String?): String = when (movementType) {
        "INITIAL" -> "Inicial"
        "PURCHASE" -> (sourceType?.takeIf { it.isNotBlank() } ?: sourceId?.takeIf { it.isNotBlank() })?.let { "Compra $it" } ?: "Compra"
        "RETURN" -> "Devolución"
        "ADJUSTMENT_IN" -> "Ajuste"
        else -> movementType ?: "—"
    }
}
