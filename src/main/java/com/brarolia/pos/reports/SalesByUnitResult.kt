package com.brarolia.pos.reports

/**
 * rows keep the query's order, and topUnit depends on it.
 */
data class SalesByUnitResult(
    val rows: List<UnitSalesRow>,
    /** Suma de revenueCents de todas las unidades. */
    val totalRevenueCents: Long,
    /** Unidad de la primera fila. */
    val topUnit: String?
)
