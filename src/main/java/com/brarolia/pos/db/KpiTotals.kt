package com.brarolia.pos.db

/**
 * Totales de KPIs de inventario: costo total en centavos y unidades totales.
 */
data class KpiTotals(
    val total_cost_cents: Long,
    val total_units: Double
)
