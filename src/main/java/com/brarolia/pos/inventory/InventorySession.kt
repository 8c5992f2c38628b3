package com.brarolia.pos.inventory

/**
 * Identidad de la terminal que opera el módulo de inventario. Agrupa
 * tenant, sucursal, caja y usuario de la sesión, y viaja como un valor
 * único en vez de cuatro parámetros sueltos.
 */
data class InventorySession(
    val tenantId: String,
    val branchId: String,
    val registerId: String,
    val userId: String,
)
