package com.brarolia.pos.inventory

/** Referencia al movimiento de inventario de una línea de venta,
 * con su costo de mercancía si lo hay. */
data class SaleMovementRecord(
    val saleItemId: String,
    val movementId: String,
    val movementFolio: String,
    val costOfGoodsCents: Long?,
)
