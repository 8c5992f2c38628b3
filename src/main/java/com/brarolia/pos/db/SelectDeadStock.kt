package com.brarolia.pos.db

/** Fila del reporte de stock muerto: existencia actual, última venta y valor de lotes. */
data class SelectDeadStock(
    val product_id: String,
    val product_name: String,
    val sku: String,
    val base_unit: String,
    val current_stock: Double,
    val last_movement_at: String?,
    val category_name: String,
    val last_sale_at: String?,
    val last_cost_cents: Long,
    val lot_value_cents: Double,
)
