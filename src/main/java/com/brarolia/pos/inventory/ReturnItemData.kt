package com.brarolia.pos.inventory

/**
 * Línea de una devolución.
 */
data class ReturnItemData(
    val saleItemId: String,
    val productId: String,
    val productName: String,
    val sku: String,
    /** Cantidad capturada, en `unit`. */
    val quantity: Double,
    /** Unidad de captura. */
    val unit: String,
    /** Cantidad equivalente en unidad base. */
    val quantityBase: Double,
    /** Unidad base del producto. */
    val baseUnit: String,
    val destination: String = "RESTOCK",
    val wasteCategory: String? = null,
)
