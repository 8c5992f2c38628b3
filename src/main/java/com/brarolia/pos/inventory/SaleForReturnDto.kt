package com.brarolia.pos.inventory

/**
 * Datos de una venta previa con sus líneas para devolución.
 */
data class SaleForReturnDto(
    val saleId: String,
    val folio: String,
    val createdAt: String,
    val userId: String,
    val items: List<SaleItemForReturnDto>,
)
