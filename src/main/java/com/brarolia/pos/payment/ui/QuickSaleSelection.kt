package com.brarolia.pos.payment.ui

import com.brarolia.pos.sync.QuickSaleProduct

/** Un producto elegido en el tablero y sus piezas. */
data class QuickSaleSelection(
    val product: QuickSaleProduct,
    val quantity: Int,
)
