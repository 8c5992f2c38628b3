package com.brarolia.pos.db

/** Fila de existencias actuales por producto. */
data class SelectExistences(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val barcode: String?,
    val base_unit: String,
    val quantity: Double,
    val minimum_stock: Double,
    val last_movement_at: String?,
    val last_movement_type: String?,
    val category_name: String,
    val category_id: String,
)
