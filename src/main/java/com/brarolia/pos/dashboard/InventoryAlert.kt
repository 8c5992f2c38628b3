package com.brarolia.pos.dashboard

/**
 * Resumen de alertas de inventario del dashboard: número de productos sin
 * stock y número de productos por reponer.
 */
data class InventoryAlert(
    val outOfStock: Int,
    val toReorder: Int,
)
