package com.brarolia.pos.pricing.ui

/** Una fila del resumen de compra: [label] a la izquierda, [value] a la derecha. */
data class PurchaseSummaryRow(
    val label: String,
    val value: String,
    /** Si es true, [value] usa el estilo mono; si no, el de etiqueta. */
    val mono: Boolean = true,
)
