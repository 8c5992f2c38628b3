package com.brarolia.pos.db

// Shape de filas devueltas por una query que selecciona columnas específicas.
data class SelectProductAffinity(
    val product_id: String,
    val name: String,
    val sku: String,
    val base_unit: String,
    val sells_by_weight: Long,
    val distinct_sales: Long,
    val last_purchase_at: String?,
)
