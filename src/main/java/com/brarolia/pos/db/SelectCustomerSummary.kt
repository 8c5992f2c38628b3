package com.brarolia.pos.db

/** Fila de la lista de clientes con resumen de compras. */
data class SelectCustomerSummary(
    val customer_id: String,
    val name: String,
    val phone: String?,
    val created_at: String,
    val purchase_count: Long,
    val total_cents: Double,
    val last_purchase_at: String?,
)
