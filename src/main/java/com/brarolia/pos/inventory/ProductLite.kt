package com.brarolia.pos.inventory

/**
 * Información resumida de un producto.
 */
@Suppress("unused")
data class ProductLite(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String?,
    val baseUnit: String,
    val sellsByWeight: Boolean,
)
